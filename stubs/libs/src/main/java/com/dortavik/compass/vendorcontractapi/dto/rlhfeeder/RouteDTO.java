// Stand-in for the company's vendor-contract API library (compass): only what the services use.
package com.dortavik.compass.vendorcontractapi.dto.rlhfeeder;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RouteDTO {

  private RouteNodeDTO origin;
  private List<RouteNodeDTO> touchPoints;
  private RouteNodeDTO destination;

  @Data
  @NoArgsConstructor
  public static class RouteNodeDTO {

    private String code;
  }
}
