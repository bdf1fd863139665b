/*
 * Carries one payment batch's status, vendor, accounts, amount and instrument references; Lombok
 * supplies accessors, a builder, toString and field-wise equals and hashCode.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.BatchPaymentMethod;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Builder
@ToString
@EqualsAndHashCode
public class PaymentBatchDTO {
  private String identifier;
  private PaymentEntityStatus paymentStatus;
  private String vendorCode;
  private String vendorName;
  private Long entityCount;
  private String dortavikAccount;
  private String vendorAccount;
  private BatchPaymentMethod paymentMethod;
  private Long scheduledPaymentDate;
  /**
   * Equality uses BigDecimal.equals, which counts scale, so amounts 100.0 and 100.00 make two
   * batches unequal.
   */
  private BigDecimal amount;
  private String chequeNumber;
  private Long chequeDate;
  private String ddNumber;
  private Long ddDate;
  private String debitAdviceNumber;
  private Long debitAdviceDate;
  private String utr;
  private String failureReason;
}
