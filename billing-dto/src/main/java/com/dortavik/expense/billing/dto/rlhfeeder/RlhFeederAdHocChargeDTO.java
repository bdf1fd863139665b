/*
 * Holds one ad hoc charge amount with its spot status; Lombok @Data generates accessors, equals
 * and toString.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederSpotStatus;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class RlhFeederAdHocChargeDTO {

  private BigDecimal amount;

  private RlhFeederSpotStatus spotStatus;

}
