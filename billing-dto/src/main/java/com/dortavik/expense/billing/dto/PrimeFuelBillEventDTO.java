/*
 * Applies one BookStatus to a list of bill codes, so every code in the event shares the same
 * status.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrimeFuelBillEventDTO {

  private List<String> billCodes;
  private BookStatus status;
}
