/*
 * Contract for reading estimate matching records filtered by a MatchingRequestDTO: a count, one
 * page of entities, and per-status totals, which together serve a paged, summarised listing.
 */
package com.dortavik.expense.invoicing.dao;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.MatchingRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;

import java.util.List;

public interface EstimateMatchingDao {

  Long getMatchingCount(MatchingRequestDTO matchingRequestDTO );

  List<EstimateMatching> getEstimateMatchingByFilters(MatchingRequestDTO matchingRequestDTO, Integer page, Integer size);

  List<EstimateSummaryDTO> getMatchingSummary(MatchingRequestDTO matchingRequestDTO);

}
