// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import com.dortavik.vms.dtos.attribute.FuelAttributesDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SiteExpenseDTO {

  private ExpenseType expenseType;
  private FuelAttributesDTO expenseAttributes;
  private SiteExpenseActionDTO siteExpenseActionDTO;
  private SiteTaxDetailsDTO taxDetails;
  private List<VendorSpocDTO> siteSpocs;
}
