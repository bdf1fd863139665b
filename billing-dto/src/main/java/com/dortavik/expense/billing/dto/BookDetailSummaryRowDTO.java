/*
 * One summary row: a section key from BookDetailSectionHeader, a display label and a value as
 * text, and a missing-data flag.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.enums.BookDetailSectionHeader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BookDetailSummaryRowDTO {

  private BookDetailSectionHeader sectionName;
  private String sectionDisplayName;
  private String sectionValue;
  /**
   * Boxed Boolean, so null is possible besides true and false.
   */
  private Boolean isDataMissing;
}
