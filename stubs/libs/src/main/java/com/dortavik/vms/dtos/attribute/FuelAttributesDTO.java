// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos.attribute;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FuelAttributesDTO {

  private List<FuelCardDetailDTO> cardDetails;
}
