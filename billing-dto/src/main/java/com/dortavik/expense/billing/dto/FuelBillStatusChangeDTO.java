/*
 * Asks to move one bill to a target BookStatus, with a rejection reason that may stay null.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.BookStatus;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FuelBillStatusChangeDTO {

  private String billCode;
  private BookStatus toStatus;
  private String rejectionReason;
}
