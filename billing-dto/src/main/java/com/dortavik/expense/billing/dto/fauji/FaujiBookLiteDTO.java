/*
 * Extends the base book view with OU, day id, date, attendance and amount fields. equals and
 * hashCode also compare the parent's fields through callSuper.
 */
package com.dortavik.expense.billing.dto.fauji;

import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class FaujiBookLiteDTO extends ExpenseBookLiteDTO {

  private String ouCode;
  private String ouName;
  private Integer daysId;
  private Long date;
  private BigDecimal attendance;
  private BigDecimal preTaxAmount;
  private BigDecimal fixedCharges;
  private BigDecimal autoAdjustment;

  /**
   * The parameter order is ouCode then vendorCode, the reverse of RentBookLiteDTO's constructor;
   * both are Strings, so a swap still compiles. vendorName, ouName, date, fixedCharges and
   * autoAdjustment stay null until set.
   */
  public FaujiBookLiteDTO(Long expenseBookId, String expenseBookCode, BookStatus status,
      String ouCode, String vendorCode, Integer daysId, BigDecimal preTaxAmount,
      String contractCode, BigDecimal attendance) {
    super(expenseBookId, expenseBookCode, status, vendorCode, null, contractCode);
    this.ouCode = ouCode;
    this.daysId = daysId;
    this.preTaxAmount = preTaxAmount;
    this.attendance = attendance;
  }
}
