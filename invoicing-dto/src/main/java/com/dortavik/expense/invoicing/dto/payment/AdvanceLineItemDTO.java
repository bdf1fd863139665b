/*
 * Holds one advance line item as a description and a BigDecimal amount; Lombok generates the
 * accessors, a builder and both constructors.
 */
package com.dortavik.expense.invoicing.dto.payment;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AdvanceLineItemDTO {

  private String description;
  private BigDecimal amount;

}
