/*
 * Carries a request to apply one payment method and account to a set of batches, with bean
 * validation requiring at least one identifier and an account.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.BatchPaymentMethod;

import java.util.Set;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class BatchEditRequestDTO {

  @NotEmpty
  private Set<String> batchIdentifiers;
  /**
   * Unconstrained, so validation accepts a null method.
   */
  private BatchPaymentMethod paymentMethod;
  @NotNull
  private String dortavikAccount;
}
