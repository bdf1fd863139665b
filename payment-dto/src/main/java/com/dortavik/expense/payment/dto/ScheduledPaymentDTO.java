/*
 * Holds a scheduled payment's id, status, amount and the day it is scheduled to be paid, as a
 * plain Lombok data object.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.PaymentEntityStatus;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScheduledPaymentDTO {

  private Long id;
  private PaymentEntityStatus paymentStatus;
  private Integer scheduledPaymentDay;
  private BigDecimal amount;
}
