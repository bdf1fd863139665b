/*
 * Holds a contact person's name, email, phone number and location, with the department as a
 * CostCenter value and a LineOfBusiness from the vendor contract API.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.enums.CostCenter;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SpocDetailDTO {

  private String name;
  private String email;
  private String contactNumber;
  private String location;
  private CostCenter department;
  private LineOfBusiness lineOfBusiness;
}
