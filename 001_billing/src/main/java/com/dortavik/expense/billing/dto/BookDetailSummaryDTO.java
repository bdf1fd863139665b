package com.dortavik.expense.billing.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BookDetailSummaryDTO {

  private List<BookDetailSummaryRowDTO> summaryRows;
}
