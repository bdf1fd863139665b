// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import com.dortavik.vms.dtos.attribute.FuelAttributesDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SiteExpenseCardDetailsDTO {

  private String siteCode;
  private FuelAttributesDTO fuelAttributesDTO;
}
