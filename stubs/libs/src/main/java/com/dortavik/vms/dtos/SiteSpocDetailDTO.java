// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import com.dortavik.vms.enums.VendorSpocType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SiteSpocDetailDTO {

  private String siteCode;
  private VendorSpocType spocType;
  private String name;
  private String email;
  private String phoneNumber;
}
