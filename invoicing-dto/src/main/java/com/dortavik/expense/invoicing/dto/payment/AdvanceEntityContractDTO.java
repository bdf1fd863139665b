/*
 * Groups advance line items under one vendor, expense type and advance type, as a Lombok bean with
 * a builder and no validation constraints.
 */
package com.dortavik.expense.invoicing.dto.payment;

import com.dortavik.expense.invoicing.enums.PaymentLineItemType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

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
public class AdvanceEntityContractDTO {
  private String vendorCode;
  private String vendorName;
  private ExpenseType expenseType;
  private PaymentLineItemType advanceType;
  /**
   * Stays null unless set, since the builder gives no default.
   */
  private List<AdvanceLineItemDTO> advanceLineItemDTOList;
}
