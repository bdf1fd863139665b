/*
 * Adds partner booking fields to the inherited expense-book fields as a Lombok data bean.
 */
package com.dortavik.expense.billing.dto.partner;

import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PartnerBookLiteDTO extends ExpenseBookLiteDTO {

  private String ouCode;
  private String ouName;
  private String ouType;
  private PartnerServiceType serviceType;
  /**
   * Held as a Long; its unit is not fixed by this class.
   */
  private Long bookDate;
  private String runSheetCode;
  private String contractCode;
  private String cnote;
  private BigDecimal preTaxAmount;

}
