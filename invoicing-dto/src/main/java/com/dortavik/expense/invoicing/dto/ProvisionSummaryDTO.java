/*
 * Pairs a reference with its total amount; lacking generated equality, two instances are equal
 * only when they are the same object.
 */
package com.dortavik.expense.invoicing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@Builder
public class ProvisionSummaryDTO {

  private String reference;
  private BigDecimal totalAmount;

}
