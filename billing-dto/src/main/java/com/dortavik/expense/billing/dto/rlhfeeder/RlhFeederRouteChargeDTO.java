/*
 * One route charge amount tied to the RlhFeederBaseChargeCriteria it is based on.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class RlhFeederRouteChargeDTO {

  private RlhFeederBaseChargeCriteria chargeCriteria;
  private BigDecimal amount;
}
