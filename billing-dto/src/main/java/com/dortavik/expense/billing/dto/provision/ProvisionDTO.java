/*
 * Lombok holder for one reference's provision figures in a month: book, manual and estimate
 * amounts plus opening and closing balances. Alone, @Builder makes the all-args constructor
 * package-private, so other packages build instances through the builder.
 */
package com.dortavik.expense.billing.dto.provision;

import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
public class ProvisionDTO {
  private String reference;
  private ExpenseType expenseType;
  private Integer monthSinceEpoch;
  private BigDecimal provisionBooksAmount;
  private BigDecimal manualProvisionAmount;
  private BigDecimal estimateAmount;
  private BigDecimal openingBalance;
  private BigDecimal closingBalance;
}
