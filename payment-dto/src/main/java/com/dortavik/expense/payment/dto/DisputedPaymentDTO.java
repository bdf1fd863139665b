/*
 * Holds the id and amount of a disputed payment, along with the reason given for the dispute.
 */
package com.dortavik.expense.payment.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DisputedPaymentDTO {

  private Long id;
  private BigDecimal amount;
  private String disputedReason;
}
