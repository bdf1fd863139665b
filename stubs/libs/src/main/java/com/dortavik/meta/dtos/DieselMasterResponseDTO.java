// Stand-in for the company's meta-store library: only what the services use.
package com.dortavik.meta.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DieselMasterResponseDTO {

  private List<DieselMasterDTO> dieselMasterDTOS;
  private List<DieselRateUnavailableDTO> rateUnavailable;
}
