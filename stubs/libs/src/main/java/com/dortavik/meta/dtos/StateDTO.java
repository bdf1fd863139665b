// Stand-in for the company's meta-store library: only what the services use.
package com.dortavik.meta.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StateDTO {

  private String code;
  private String name;
  private String displayName;
  private String isoCode;
  private String numberCode;
  private String type;
  private String gstin;
  private String addressLine1;
  private String addressLine2;
  private String landmark;
  private String city;
  private String pincode;
}
