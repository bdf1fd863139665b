/*
 * Rental charge, a fixed-charges total, and a list of RentBookChargeDTO lines.
 */
package com.dortavik.expense.billing.dto.rent;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class RentBookFixedChargeDTO {

  private BigDecimal rentalCharge;
  private BigDecimal fixedCharges;
  private List<RentBookChargeDTO> otherCharges;
}
