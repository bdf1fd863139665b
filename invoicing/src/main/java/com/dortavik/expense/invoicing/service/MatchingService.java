/*
 * Declares the operations for estimate matching records: creating them from an estimate and a
 * note, reading and updating them as DTOs, reading per-key values through MatchingKey, validating
 * document updates and uploads, and running filtered, paged and summary queries over matchings.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.EstimateMatchingDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.MatchingRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.MatchingKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MatchingService {

  void createMatching(EstimateType type, Estimate estimate, Note note);

  /**
   * Builds a matching DTO from an estimate type and an estimate number, the same pair that
   * getCurrentEstimateMatching takes.
   */
  EstimateMatchingDTO createMatchingDTO(EstimateType fromString, String estimateNumber);

  Boolean updateMatching(EstimateMatchingDTO matchingDTO);

  Map<MatchingKey, String> getEstimateMatchingKeyMap(Long estimateId);

  void setKeyTessMatched(Set<MatchingKey> keys, Long id);

  EstimateMatching getCurrentEstimateMatching(EstimateType estimateType, String estimateNumber);

  void validateDocumentUpdate(Long id);

  EstimateMatchingDTO getMatchingDetails(Long id);

  Map<String, EstimateSummaryDTO> getSummary(MatchingRequestDTO request);

  /**
   * Takes string ids and returns Long ids, mirroring the not-rejected lookup on manual estimates,
   * which returns strings.
   */
  Set<Long> getNotRejectedEstimateMatchingIdsIn(Set<String> searchedIds);

  List<EstimateMatching> getApprovedMatchingDetailsByEstimateNumbers(
      EstimateType estimateType, List<String> estimateNumbers);

  List<EstimateMatching> getByIdIn(List<Long> idList);

  void save(EstimateMatching matching);

  /**
   * Paged filter query; getMatchingCount takes the same request type without page and size.
   */
  List<EstimateMatching> getEstimateMatchingByFilters(MatchingRequestDTO matchingRequestDTO, Integer page, Integer size);

  Long getMatchingCount(MatchingRequestDTO matchingRequestDTO);

  void validateDocumentUpload(Long id);
}
