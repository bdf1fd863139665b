/*
 * Routes /matching requests that create, review, list and summarise estimate matchings, handing
 * most of the work to NoteService. Reject and approve share one NoteService method and differ only
 * by their Action value, while bulk approval takes a plain list of matching ids. The create and
 * view endpoints first get an EstimateMatchingDTO, then attach document metadata that
 * DocumentService finds under the two matching entity types, keyed by the matching id as a string.
 * Summaries come from MatchingService.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.EstimateMatchingDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.MatchingRequestDTO;
import com.dortavik.expense.invoicing.dto.MatchingResponseDTO;
import com.dortavik.expense.invoicing.enums.Action;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.MatchingService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/matching")
public class MatchingController {

  @Autowired
  private NoteService noteService;

  @Autowired
  private EstimateService estimateService;

  @Autowired
  private DocumentService documentService;

  @Autowired
  private MatchingService matchingService;

  @PostMapping(value = "")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void matchEstimate(@RequestBody EstimateMatchingDTO estimateMatchingDTO){
    // The void return gives an empty 200 response unless submitEstimateMatching throws.
    noteService.submitEstimateMatching(estimateMatchingDTO);
  }

  @PostMapping(value = "/reject")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void rejectMatching(@RequestBody EstimateMatchingDTO estimateMatchingDTO){
    // Only the Action constant differs between reject and approve, so a change to the review flow
    // belongs in updateEstimateMatching.
    noteService.updateEstimateMatching(estimateMatchingDTO, Action.REJECT);
  }

  @PostMapping(value = "/approve")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void approveMatching(@RequestBody EstimateMatchingDTO estimateMatchingDTO){
    noteService.updateEstimateMatching(estimateMatchingDTO, Action.APPROVE);
  }

  @PostMapping(value = "/approve/bulk")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void approveMatching(@RequestBody List<Long> estimateMatchingIds){
    // Overloads approveMatching by parameter type. The body is a JSON array of matching ids, e.g.
    // [12, 15], approved in one service call rather than one request each.
    noteService.bulkApproveEstimateMatching(estimateMatchingIds);
  }

  @PostMapping(value = "/filter")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<MatchingResponseDTO> filterMatching(@RequestParam(name = "page") Integer page,
                                            @RequestParam(name = "size") Integer size,
                                            @RequestBody MatchingRequestDTO matchingRequestDTO){
    // page and size are required query parameters with no defaults, so Spring rejects a request
    // that lacks either. The filter criteria travel in the body, which is why this lookup is a
    // POST.
    return noteService.getMatchingEstimates(matchingRequestDTO, page, size);
  }

  @GetMapping(value = "/create")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<EstimateMatchingDTO> matchEstimate(@RequestParam String estimateNumber){
    // The next line calls toString on getMatchingId, so the DTO returned here must carry a
    // non-null matching id.
    EstimateMatchingDTO estimateMatchingDTO = noteService.getAndCreateEstimateMatching(estimateNumber);
    // Searching both ESTIMATE_MATCHING and ESTIMATE_MATCHING_SUPPORT returns main and supporting
    // documents in one list. The identifier is the id as text, e.g. 42L becomes "42".
    estimateMatchingDTO.setDocumentMetaDataDTOS(documentService.getDocumentByTypeAndIdentifier(Arrays.asList(EntityType.ESTIMATE_MATCHING, EntityType.ESTIMATE_MATCHING_SUPPORT), estimateMatchingDTO.getMatchingId().toString()));
    return new Response<>(estimateMatchingDTO);
  }

  /**
   * The path has no leading slash; Spring still joins it with the class prefix to give
   * /matching/summary.
   */
  @PostMapping("summary")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Map<String, EstimateSummaryDTO>> summary(@RequestBody MatchingRequestDTO matchingRequestDTO) {
    // MatchingService chooses the map keys, and each key holds one EstimateSummaryDTO.
    return new Response<>(matchingService.getSummary(matchingRequestDTO));
  }

  @GetMapping("view")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<EstimateMatchingDTO> view(@RequestParam Long estimateMatchingId) {
    // Same document attachment as the create endpoint, but the matching is found by its own id
    // rather than by an estimate number.
    EstimateMatchingDTO estimateMatchingDTO = noteService.getEstimateMatching(estimateMatchingId);
    estimateMatchingDTO.setDocumentMetaDataDTOS(documentService.getDocumentByTypeAndIdentifier(Arrays.asList(EntityType.ESTIMATE_MATCHING, EntityType.ESTIMATE_MATCHING_SUPPORT), estimateMatchingDTO.getMatchingId().toString()));

    return new Response<>(estimateMatchingDTO);
  }

  @GetMapping("details")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<EstimateDTO> view(@RequestParam String estimateNumber) {
    return new Response<>(noteService.getVendorDetails(estimateNumber));
  }
}
