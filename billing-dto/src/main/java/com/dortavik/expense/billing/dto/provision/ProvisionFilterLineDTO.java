/*
 * Lombok @Data row giving one reference's opening balance, closing balance and reversed amount for
 * a month held as milliseconds, with equals and hashCode comparing all six fields.
 */
package com.dortavik.expense.billing.dto.provision;

import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ProvisionFilterLineDTO {
  private String reference;
  private ExpenseType expenseType;
  private BigDecimal openingBalance;
  private Long monthInMillis;
  private BigDecimal closingBalance;
  private BigDecimal reversedAmount;
}
