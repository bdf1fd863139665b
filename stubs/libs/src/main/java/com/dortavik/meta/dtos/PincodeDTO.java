// Stand-in for the company's meta-store library: only what the services use.
package com.dortavik.meta.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PincodeDTO {

  private String stateName;
}
