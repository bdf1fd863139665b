// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.bp;

import com.dortavik.compass.vendorcontractapi.enums.ExceptionalGroupType;
import com.dortavik.compass.vendorcontractapi.enums.bp.CommercialType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class BPExceptionalCommercialDTO extends BPCommercialChargeDTO {

  private CommercialType exceptionalCommercialType;
  private ExceptionalGroupType exceptionalGroupType;
  private List<String> clientCodes;
  private List<String> pinCodes;

  public String getCodeByType(int index) {
    switch (exceptionalGroupType) {
      case CLIENT_CODE:
        return clientCodes.get(index);
      case PIN_CODE:
        return pinCodes.get(index);
      case CLIENT_PIN_CODE:
        return clientCodes.get(index) + ":" + pinCodes.get(index);
      default:
        throw new IllegalStateException("Unknown exceptional group type " + exceptionalGroupType);
    }
  }
}
