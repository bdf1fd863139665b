/*
 * Reference and total amount; without @Data there is no equals or hashCode, so two instances
 * compare by identity.
 */
package com.dortavik.expense.billing.dto.provision;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class ProvisionSummaryDTO {

  private String reference;
  private BigDecimal totalAmount;

}
