// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PrimeLocationResponseDTO {

  private String displayName;
  private String nodeType;
  private String address;
  private String pinCode;
}
