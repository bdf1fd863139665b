// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VendorAddressIdentifierDTO {

  private String vendorCode;
  private String stateCode;
  private List<String> addressIdentifiers;
}
