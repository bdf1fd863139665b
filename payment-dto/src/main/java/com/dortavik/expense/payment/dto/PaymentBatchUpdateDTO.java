/*
 * Carries a requested status change for a payment batch, with an optional payment date and failure
 * reason.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.PaymentEntityStatus;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PaymentBatchUpdateDTO {
  /**
   * Checked only when Bean Validation runs on this object.
   */
  @NotNull
  private PaymentEntityStatus paymentStatus;
  private Long paymentDate;
  private String failureReason;
}
