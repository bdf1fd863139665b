/*
 * Carries a minimal view of a batch: its identifier, account identifier and payment method, with
 * Lombok builder, constructors and accessors.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.BatchPaymentMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BatchLiteDTO {

  private String batchId;
  private String dortavikAccountIdentifier;
  private BatchPaymentMethod paymentMethod;

}
