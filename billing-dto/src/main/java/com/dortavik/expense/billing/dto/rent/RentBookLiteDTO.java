/*
 * Rent book view over the base book fields, adding OU, day id, rent date and amount fields; equals
 * also compares the parent's fields.
 */
package com.dortavik.expense.billing.dto.rent;

import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RentBookLiteDTO extends ExpenseBookLiteDTO {

  private String ouCode;
  private String ouName;
  private Integer daysId;
  private Long rentDate;
  private BigDecimal preTaxAmount;
  private BigDecimal fixedCharges;
  private BigDecimal autoAdjustment;

  /**
   * Here vendorCode comes before ouCode, the reverse of FaujiBookLiteDTO; both are Strings, so a
   * swap still compiles. vendorName is passed as null, and ouName, rentDate, fixedCharges and
   * autoAdjustment stay null.
   */
  public RentBookLiteDTO(Long expenseBookId, String expenseBookCode, BookStatus status,
      String vendorCode, String ouCode, Integer daysId, BigDecimal preTaxAmount,
      String contractCode) {
    super(expenseBookId, expenseBookCode, status, vendorCode, null, contractCode);
    this.ouCode = ouCode;
    this.daysId = daysId;
    this.preTaxAmount = preTaxAmount;
  }
}
