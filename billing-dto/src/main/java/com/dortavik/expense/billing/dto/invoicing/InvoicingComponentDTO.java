/*
 * Flat invoicing row that joins book, OU and vendor identity with a date and a rent date as Long
 * values, monthly rental, daily labour cost, total adjustment and pre-tax amount. The builder and
 * the all-args constructor follow field order.
 */
package com.dortavik.expense.billing.dto.invoicing;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InvoicingComponentDTO {

  private Long bookId;
  private String bookCode;
  private String ouCode;
  private String ouName;
  private String vendorCode;
  private String vendorName;
  private Long date;
  private Long rentDate;
  private BigDecimal monthlyRental;
  private BigDecimal dailyLabourCost;
  private BigDecimal totalAdjustment;
  private BigDecimal preTaxAmount;
}
