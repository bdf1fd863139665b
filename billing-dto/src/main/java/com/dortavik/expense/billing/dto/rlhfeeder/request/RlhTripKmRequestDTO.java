/*
 * Request body holding a current and an updated kilometre value.
 */
package com.dortavik.expense.billing.dto.rlhfeeder.request;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class RlhTripKmRequestDTO {

  private BigDecimal currentKm;
  private BigDecimal updatedKm;
}
