/*
 * Holds one contract's fan-out details as a mutable value made with a builder, with a key built
 * from four of its fields.
 */
package com.dortavik.expense.billing.pojo.partner;

import com.dortavik.vms.enums.ExpenseType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContractFanOutEvent {
  private String contractCode;
  private String vendorCode;
  private String ouCode;
  private ExpenseType expenseType;
  private int monthId;

  /**
   * Example: expense type X, vendor V1, ouCode O2 and monthId 7 give "X:V1:O2:7". contractCode is
   * left out of the key.
   */
  public String getKey() {
    return expenseType + ":" + vendorCode + ":" + ouCode + ":" + monthId;
  }
}
