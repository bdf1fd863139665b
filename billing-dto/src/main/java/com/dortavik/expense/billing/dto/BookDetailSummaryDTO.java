/*
 * Wraps a list of summary rows; the list stays null until it is set.
 */
package com.dortavik.expense.billing.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BookDetailSummaryDTO {

  private List<BookDetailSummaryRowDTO> summaryRows;
}
