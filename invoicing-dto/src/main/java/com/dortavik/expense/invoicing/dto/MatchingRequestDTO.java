/*
 * Mutable holder for matching filters: statuses, a date range and a flag; having no builder, it is
 * filled by setters or the constructor taking fields in declared order.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class MatchingRequestDTO {

  private List<EstimateMatchingStatus> matchingStatuses;
  private Long fromDate;
  private Long toDate;
  private Boolean flagged;
}
