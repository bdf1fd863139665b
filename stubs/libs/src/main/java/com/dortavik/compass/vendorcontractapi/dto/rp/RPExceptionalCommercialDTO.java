// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rp;

import com.dortavik.compass.vendorcontractapi.enums.ExceptionalGroupType;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RPExceptionalCommercialDTO extends RPCommercialChargeDTO {

  private ExceptionalGroupType exceptionalGroupType;
  private List<String> clientCodes;
  private List<String> pinCodes;
}
