// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AddressDTO {

  private String addressLine1;
  private String addressLine2;
  private String city;
  private String state;
  private String stateDisplayName;
  private String pincode;
}
