/*
 * Adds a ManpowerChargeType to the Fauji book view, with equality covering every inherited field
 * as well.
 */
package com.dortavik.expense.billing.dto.manpower;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ManpowerBookLiteDTO extends FaujiBookLiteDTO {

  private ManpowerChargeType chargeType;

  /**
   * Takes the parent's nine arguments in the same order, ouCode before vendorCode, then chargeType
   * last; fields the parent leaves unset stay null.
   */
  public ManpowerBookLiteDTO(Long expenseBookId, String expenseBookCode, BookStatus status,
      String ouCode, String vendorCode, Integer daysId, BigDecimal preTaxAmount,
      String contractCode, BigDecimal attendance, ManpowerChargeType chargeType) {
    super(expenseBookId, expenseBookCode, status, ouCode, vendorCode, daysId, preTaxAmount,
        contractCode, attendance);
    this.chargeType = chargeType;
  }
}
