/*
 * Holds a route code and a nullable round-trip flag, built through the Lombok builder or either
 * constructor.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RlhFeederRouteDTO {

  private String routeCode;
  private Boolean isRoundTrip;
}
