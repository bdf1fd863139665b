/*
 * Lists partner charge types for two expense types, BP and RP. Each is tied to the book detail
 * section it appears under and to its position among that expense type's sections.
 */
package com.dortavik.expense.billing.enums.bp;

import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.vms.enums.ExpenseType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PartnerChargeType {
  /**
   * BP positions run from 1 to 10 with no gaps. Sorting by displayOrder only makes sense within
   * one expense type.
   */
  BP_BASE(ExpenseType.BP, BookDetailSectionHeader.BASE_CHARGES, 1),
  BP_BASE_EXCEPTIONAL(ExpenseType.BP, BookDetailSectionHeader.BASE_EXCEPTIONAL_CHARGES, 2),
  BP_MIDDLE_MILE(ExpenseType.BP, BookDetailSectionHeader.MIDDLE_MILE_CHARGES, 3),
  BP_MIDDLE_MILE_EXCEPTIONAL(ExpenseType.BP,
      BookDetailSectionHeader.MIDDLE_MILE_EXCEPTIONAL_CHARGES, 4),
  BP_ODA(ExpenseType.BP, BookDetailSectionHeader.ODA_CHARGES, 5),
  BP_FLOOR(ExpenseType.BP, BookDetailSectionHeader.FLOOR_CHARGES, 6),
  BP_ADDITIONAL_WEIGHT(ExpenseType.BP, BookDetailSectionHeader.ADDITIONAL_WEIGHT_CHARGES, 7),
  BP_BRANCH_HANDLING(ExpenseType.BP, BookDetailSectionHeader.BRANCH_HANDLING_CHARGES, 8),
  BP_MINIMUM_GUARANTEE(ExpenseType.BP, BookDetailSectionHeader.MINIMUM_GUARANTEE, 9),
  BP_CUSTOM(ExpenseType.BP, BookDetailSectionHeader.CUSTOM, 10),
  /**
   * RP numbering starts again at 1, and RP reuses the base and base exceptional headers. A header
   * alone therefore does not identify a constant; it must be paired with the expense type.
   */
  RP_BASE(ExpenseType.RP, BookDetailSectionHeader.BASE_CHARGES, 1),
  RP_BASE_EXCEPTIONAL(ExpenseType.RP, BookDetailSectionHeader.BASE_EXCEPTIONAL_CHARGES, 2),
  RP_HANDLING(ExpenseType.RP, BookDetailSectionHeader.HANDLING_CHARGES, 3),
  RP_INCENTIVE(ExpenseType.RP, BookDetailSectionHeader.INCENTIVE_CHARGES, 4),
  RP_ADDITIONAL_FIXED_CHARGE(ExpenseType.RP, BookDetailSectionHeader.ADDITIONAL_CHARGES, 5);

  private final ExpenseType expenseType;
  private final BookDetailSectionHeader bookDetailSectionHeader;
  private final int displayOrder;
}
