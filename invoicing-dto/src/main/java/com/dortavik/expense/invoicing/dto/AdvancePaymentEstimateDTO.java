/*
 * Adds an expense component and payment identifier to the base estimate, with Lombok accessors.
 */
package com.dortavik.expense.invoicing.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AdvancePaymentEstimateDTO extends BaseEstimateDTO {

  private String expenseComponent;

  private String paymentIdentifier;
}
