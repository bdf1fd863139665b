/*
 * Flat payload for one fuel bill: site, reference, note type, vehicle, bill and payment dates as
 * Long values, quantity and amount. The all-args constructor follows field order.
 */
package com.dortavik.expense.billing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FuelNotificationDTO {

  private String billId;
  private String siteCode;
  private String referenceId;
  private String noteType;
  private String vehicleNumber;
  private Long billDate;
  private Long paymentDate;
  private BigDecimal quantity;
  private BigDecimal amount;
}
