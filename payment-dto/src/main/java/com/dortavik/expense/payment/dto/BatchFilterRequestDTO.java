/*
 * Collects optional criteria for filtering batches by vendor, time span, status, entity, batch,
 * payment method, account and amount range. No field carries validation, so any may be null.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.BatchPaymentMethod;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class BatchFilterRequestDTO {

  private List<String> vendorCodes;
  private Long from;
  private Long to;
  private List<PaymentEntityStatus> status;
  private List<String> payableEntityIdentifiers;
  private List<String> batchIdentifiers;
  private List<BatchPaymentMethod> paymentMethods;
  private List<String> dortavikAccounts;
  /**
   * Lower and upper bounds of one amount range, paired like from and to above.
   */
  private BigDecimal paymentAmountRangeFrom;
  private BigDecimal paymentAmountRangeTo;

}
