/*
 * Manages estimate matching records, each of which pairs values taken from an invoice estimate or
 * a note with values later supplied by the vendor, one Matching row per MatchingKey.
 * createMatching builds a CREATED record whose estimate-side values come from getValue;
 * updateMatching copies vendor values in and flags differences; the validate methods allow
 * document changes only in certain statuses. The current record for a type and identifier is the
 * one whose status is neither REJECTED nor ESTIMATE_REJECTED, found through nonRejectedStatus.
 * Summaries, filtered pages and counts are delegated to EstimateMatchingDao.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.expense.invoicing.dao.EstimateMatchingDao;
import com.dortavik.expense.invoicing.dto.EstimateMatchingDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.MatchingRequestDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
import com.dortavik.expense.invoicing.entity.mysql.Matching;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.MatchingKey;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.EstimateMatchingRepository;
import com.dortavik.expense.invoicing.service.MatchingService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.finance.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class MatchingServiceImpl implements MatchingService {
  private static final Logger log = LoggerFactory.getLogger(MatchingServiceImpl.class);
  /**
   * Fixed legal name that getValue returns for the entity-name key on the company side, whatever
   * the estimate or note holds.
   */
  private static final String DORTAVIK_LEGAL_NAME = "Example Freight Corp.";
  
  @Autowired
  private EstimateMatchingRepository estimateMatchingRepository;

  @Autowired
  private EstimateMatchingDao estimateMatchingDao;
  
  @Autowired
  private StateCacheService stateCacheService;
  
  /**
   * Only reorders the arguments for the private createMatching. For a non-invoice type the note
   * must be non-null, because its number becomes the identifier.
   */
  @Override
  public void createMatching(EstimateType estimateType, Estimate estimate, Note note) {
    createMatching(estimate, note, estimateType);
  }
  
  /**
   * Every status except REJECTED and ESTIMATE_REJECTED, rebuilt on each call; used to pick the
   * live record for a type and identifier.
   */
  private List<EstimateMatchingStatus> nonRejectedStatus(){
    return Arrays.stream(EstimateMatchingStatus.values()).filter(s -> !Sets.newHashSet(
        EstimateMatchingStatus.REJECTED,
        EstimateMatchingStatus.ESTIMATE_REJECTED).contains(s)).collect(Collectors.toList());
  }
  
  /**
   * The repository returns a single entity, so this expects at most one non-rejected record per
   * type and identifier; createMatching avoids adding a second one. Returns null when none exists.
   */
  @Override
  public EstimateMatching getCurrentEstimateMatching(EstimateType estimateType, String entityIdentifier) {
    return estimateMatchingRepository
        .findByEstimateTypeAndEntityIdentifierAndStatusIn(estimateType, entityIdentifier, nonRejectedStatus());
  }

  /**
   * With no current record, getMatchingDTO throws ExpenseInvoicingException.
   */
  @Override
  public EstimateMatchingDTO createMatchingDTO(EstimateType estimateType, String entityIdentifier) {
    EstimateMatching estimateMatching = getCurrentEstimateMatching(estimateType, entityIdentifier);
    return getMatchingDTO(estimateMatching);
  }

  /**
   * Vendor values are applied to rows by key, and a later field with the same key overwrites an
   * earlier one in the EnumMap. Blank values leave a row untouched, and the comparison is exact
   * string equality, so an estimate value of "1000.00" against a vendor value of "1000" is a
   * mismatch. Returns true only if this call found a difference, and false for empty fields or no
   * current record. Nothing is saved here, so changes persist only if an enclosing transaction
   * manages the entity.
   */
  @Override
  public Boolean updateMatching(EstimateMatchingDTO estimateMatchingDTO) {
    // A lambda cannot assign a local variable, so the result flag is held in an AtomicReference.
    AtomicReference<Boolean> mismatched = new AtomicReference<>(false);
    Map<MatchingKey, String> map = new EnumMap<>(MatchingKey.class);
    if (!CollectionUtils.isEmpty(estimateMatchingDTO.getFields())) {
      estimateMatchingDTO.getFields().forEach(
          estimateFieldDTO -> {
            map.put(estimateFieldDTO.getKey(), estimateFieldDTO.getVendorValue());
          }
      );

      EstimateMatching estimateMatching = getCurrentEstimateMatching(estimateMatchingDTO.getEstimateType(), estimateMatchingDTO.getEntityIdentifier());
      if (estimateMatching != null) {
        estimateMatching.getMatchingList().forEach(matching -> {
              String updatedValue = map.get(matching.getMatchingKey());
              if (StringUtils.isNotBlank(updatedValue)) {
                matching.setVendorValue(updatedValue);
                // The mismatch flag is only ever set here; a row flagged earlier stays flagged
                // when the new vendor value agrees.
                if (!updatedValue.equals(matching.getEstimateValue())) {
                  matching.setMismatch(true);
                  mismatched.set(true);
                }
              }
            }
        );
      }
    }
    return mismatched.get();
  }

  @Override
  @Transactional
  public Map<MatchingKey, String> getEstimateMatchingKeyMap(Long estimateMatchingId) {
    // A null or unknown id yields an empty immutable map.
    EstimateMatching matching = estimateMatchingId != null ? estimateMatchingRepository.findById(estimateMatchingId).orElse(null) : null;
    if (matching == null) {
      return Collections.emptyMap();
    }
    // Uses a three-argument collect into a HashMap rather than Collectors.toMap, because estimate
    // values can be null (getValue returns null for missing data) and toMap rejects null values.
    // With duplicate keys the last value wins.
    return matching.getMatchingList().stream().collect(HashMap::new,
        (result, entry) -> {
          result.put(entry.getMatchingKey(), entry.getEstimateValue());
        },
        HashMap::putAll);
  }

  /**
   * Sets tessMatch on rows whose key is in the set and ignores other keys. A null or unknown id
   * makes this a no-op. Unlike updateMatching, it saves explicitly.
   */
  @Override
  @Transactional
  public void setKeyTessMatched(Set<MatchingKey> keys, Long estimateMatchingId) {
    EstimateMatching estimateMatching = estimateMatchingId == null ? null
        : estimateMatchingRepository.findById(estimateMatchingId).orElse(null);
    if (estimateMatching == null) {
      return;
    }
    estimateMatching.getMatchingList().forEach(matching -> {
      if (keys.contains(matching.getMatchingKey())) {
        matching.setTessMatch(true);
      }
    });
    estimateMatchingRepository.save(estimateMatching);
  }

  /**
   * Documents may be changed only while the record is still CREATED; a missing record or any other
   * status raises ExpenseInvoicingException.
   */
  @Override
  public void validateDocumentUpdate(Long estimateMatchingId) {
    EstimateMatching estimateMatching = estimateMatchingRepository.findById(estimateMatchingId).orElse(null);
    if (estimateMatching == null) {
      throw new ExpenseInvoicingException("Invalid estimate matching Id");
    }
    if (!EstimateMatchingStatus.CREATED.equals(estimateMatching.getStatus())) {
      throw new ExpenseInvoicingException("Cannot update documents for matched estimate");
    }
  }

  /**
   * Looks up by primary key rather than by type and identifier, so a rejected record is returned
   * as well.
   */
  @Override
  public EstimateMatchingDTO getMatchingDetails(Long matchingId) {
    EstimateMatching estimateMatching = estimateMatchingRepository.findById(matchingId).orElse(null);
    if (estimateMatching == null) {
      throw new ExpenseInvoicingException("Invalid matching id");
    }
    return getMatchingDTO(estimateMatching);
  }

  /**
   * DAO rows are keyed by status name, so two rows with the same status would make toMap throw.
   * Every missing status except CREATED is then filled with count 0 and a null amount. Example: if
   * the DAO returns only MATCHED, the map holds MATCHED plus a zero entry for every other status
   * except CREATED; a CREATED row that the DAO does return is kept.
   */
  @Override
  public Map<String, EstimateSummaryDTO> getSummary(MatchingRequestDTO matchingRequestDTO){
    Map<String, EstimateSummaryDTO> map = estimateMatchingDao.getMatchingSummary(matchingRequestDTO)
        .stream().collect(Collectors.toMap(EstimateSummaryDTO::getStatus, estimateSummary -> estimateSummary));
    Arrays.asList(EstimateMatchingStatus.values()).forEach(estimateMatchingStatus -> {
      if(!map.containsKey(estimateMatchingStatus.name()) && !EstimateMatchingStatus.CREATED.equals(estimateMatchingStatus)){
        map.put(estimateMatchingStatus.name(), EstimateSummaryDTO.builder()
            .amount(null)
            .count(0L)
            .status(estimateMatchingStatus.name())
            .build());
      }
    });
    return map;
  }

  /**
   * Ids arrive as strings and go through Long.valueOf, so a non-numeric id throws
   * NumberFormatException. Only REJECTED is excluded here, so ESTIMATE_REJECTED ids are returned,
   * unlike in the nonRejectedStatus lookups.
   */
  @Override
  public Set<Long> getNotRejectedEstimateMatchingIdsIn(Set<String> estimateMatchingIds) {
    return estimateMatchingRepository.findByIdInAndStatusNot(
        estimateMatchingIds.stream().map(Long::valueOf).collect(Collectors.toSet()),
        EstimateMatchingStatus.REJECTED).stream().map(BaseEntity::getId).collect(Collectors.toSet());
  }

  /**
   * Returns records in any non-rejected status, including CREATED and MISMATCHED, not only
   * approved ones.
   */
  @Override
  public List<EstimateMatching> getApprovedMatchingDetailsByEstimateNumbers(
      EstimateType estimateType, List<String> estimateNumbers) {
    return estimateMatchingRepository.findByEstimateTypeAndEntityIdentifierInAndStatusIn(estimateType,
        estimateNumbers, nonRejectedStatus());
  }

  @Override
  public List<EstimateMatching> getByIdIn(List<Long> estimateMatchingIds) {
    return estimateMatchingRepository.findAllById(estimateMatchingIds);
  }

  @Override
  public void save(EstimateMatching estimateMatching) {
    estimateMatchingRepository.save(estimateMatching);
  }

  @Override
  public List<EstimateMatching> getEstimateMatchingByFilters(MatchingRequestDTO matchingRequestDTO, Integer page, Integer size) {
    return estimateMatchingDao.getEstimateMatchingByFilters(matchingRequestDTO, page, size);
  }

  @Override
  public Long getMatchingCount(MatchingRequestDTO matchingRequestDTO) {
    return estimateMatchingDao.getMatchingCount(matchingRequestDTO);
  }

  /**
   * Uploads are allowed only in CREATED, MISMATCHED and MATCHED; a missing record or any other
   * status raises ExpenseInvoicingException.
   */
  @Override
  public void validateDocumentUpload(Long matchingId) {
    EstimateMatching estimateMatching = estimateMatchingRepository.findById(matchingId).orElse(null);
    if (estimateMatching == null) {
      throw new ExpenseInvoicingException("Invalid estimate matching Id");
    }
    if (!Sets.newHashSet(EstimateMatchingStatus.CREATED, EstimateMatchingStatus.MISMATCHED, EstimateMatchingStatus.MATCHED)
        .contains(estimateMatching.getStatus())) {
      throw new ExpenseInvoicingException("Cannot upload documents for approved/rejected estimate matching");
    }
  }

  /**
   * Carries the estimate-side value as value and the vendor-supplied one as vendorValue.
   */
  private EstimateMatchingDTO.EstimateFieldDTO convert(Matching matching) {
    return EstimateMatchingDTO.EstimateFieldDTO.builder()
        .key(matching.getMatchingKey())
        .misMatch(matching.getMismatch())
        .value(matching.getEstimateValue())
        .vendorValue(matching.getVendorValue())
        .build();
  }

  /**
   * The identifier is the estimate number for INVOICE and the note number otherwise. If a current
   * record already exists nothing is written, so a repeated call adds no duplicate. One Matching
   * row is built per MatchingKey with an empty vendor value and no mismatch. Each row points back
   * to its parent, and only the parent is passed to save.
   */
  private void createMatching(Estimate estimate, Note note, EstimateType estimateType) {
    String entityIdentifier = EstimateType.INVOICE.equals(estimateType) ? estimate.getEstimateNumber() : note.getNoteNumber();
    if(this.getCurrentEstimateMatching(estimateType, entityIdentifier)!=null){
      return;
    }
    EstimateMatching estimateMatching = new EstimateMatching();
    estimateMatching.setStatus(EstimateMatchingStatus.CREATED);
    estimateMatching.setEntityIdentifier(entityIdentifier);
    estimateMatching.setEstimateType(estimateType);
    List<Matching> matchingList = new ArrayList<>();
    Arrays.asList(MatchingKey.values())
        .forEach(matchingKey -> {
          Matching matching = Matching.builder()
              .estimateMatching(estimateMatching)
              .matchingKey(matchingKey)
              .mismatch(false)
              .vendorValue("")
              .estimateValue(getValue(matchingKey, estimate, note, estimateType))
              .build();
          matchingList.add(matching);
        });
    estimateMatching.setMatchingList(matchingList);
    estimateMatchingRepository.save(estimateMatching);
  }

  /**
   * A NullPointerException from a missing amount, a null state lookup result or a null note is
   * caught, logged and turned into a null value, so one absent field does not stop record
   * creation. Amounts use toPlainString to avoid exponent form, so a value of 1E+3 is written as
   * 1000.
   */
  private String getValue(MatchingKey matchingKey, Estimate estimate, Note note, EstimateType estimateType) {
    // This lookup runs once per key, although only INVOICE_REFERENCE reads it. For an INVOICE,
    // createMatching has just found no current record for this estimate number, so the reference
    // comes out empty. For a note, it is the invoice number stored on the invoice's matching. It
    // sits outside the try, so a null estimate is not caught.
    EstimateMatching estimateMatching =
        this.getCurrentEstimateMatching(EstimateType.INVOICE, estimate.getEstimateNumber());
    try {
      switch (matchingKey) {
        case VENDOR_GSTIN:
          return estimate.getVendorGstin();
        case VENDOR_STATE_NAME:
          return stateCacheService.getStateDetailsByStateIsoCode(estimate.getVendorStateCode()).getDisplayName();
        case DORTAVIK_GSTIN:
          return estimate.getDortavikGstin();
        case DORTAVIK_STATE_NAME:
          return stateCacheService.getStateDetailsByStateIsoCode(estimate.getDortavikStateCode()).getDisplayName();
        case TOTAL_AMOUNT:
          return EstimateType.INVOICE.equals(estimateType) ? estimate.getTotalAmount().toPlainString()
              : note.getTotalAmount().toPlainString();
        case PRE_TAX_AMOUNT:
          return EstimateType.INVOICE.equals(estimateType) ? estimate.getBaseAmount().toPlainString()
                                              : note.getBaseAmount().toPlainString();
        case CGST:
          return EstimateType.INVOICE.equals(estimateType) ? estimate.getCgst().toPlainString()
                                              : note.getCgst().toPlainString();
        case SGST:
          return EstimateType.INVOICE.equals(estimateType) ? estimate.getSgst().toPlainString()
                                              : note.getSgst().toPlainString();
        case IGST:
          return EstimateType.INVOICE.equals(estimateType) ? estimate.getIgst().toPlainString()
                                              : note.getIgst().toPlainString();
        case UGST:
          return EstimateType.INVOICE.equals(estimateType) ? estimate.getUgst().toPlainString()
                                              : note.getUgst().toPlainString();
        case VENDOR_ENTITY_NAME:
          return estimate.getVendorName();
        case DORTAVIK_ENTITY_NAME:
          return DORTAVIK_LEGAL_NAME;
        case INVOICE_REFERENCE:
          return estimateMatching!=null?estimateMatching.getInvoiceNumber():"";
        default:
          return null;
      }
    }catch (NullPointerException e){
      log.info("Value not found for : {}, {}", estimate.getEstimateNumber(),matchingKey);
    }
    return null;
  }

  /**
   * A null input raises ExpenseInvoicingException; this is how callers that found nothing report
   * it. Fields keep the order of the matching list.
   */
  private EstimateMatchingDTO getMatchingDTO(EstimateMatching estimateMatching) {
    if (estimateMatching == null) {
      throw new ExpenseInvoicingException("Invalid estimate matching");
    }
    List<Matching> matchingList = estimateMatching.getMatchingList();
    EstimateMatchingDTO estimateMatchingDTO = new EstimateMatchingDTO();
    estimateMatchingDTO.setEntityIdentifier(estimateMatching.getEntityIdentifier());
    estimateMatchingDTO.setEstimateType(estimateMatching.getEstimateType());
    estimateMatchingDTO.setMatchingId(estimateMatching.getId());
    estimateMatchingDTO.setInvoiceDate(estimateMatching.getInvoiceDate());
    estimateMatchingDTO.setInvoiceNumber(estimateMatching.getInvoiceNumber());
    estimateMatchingDTO.setHsnCode(estimateMatching.getHsnCode());
    estimateMatchingDTO.setIsFlagged(estimateMatching.getMismatchFlag());
    List<EstimateMatchingDTO.EstimateFieldDTO> fieldDTOList = matchingList.stream().map(this::convert).collect(Collectors.toList());
    estimateMatchingDTO.setFields(fieldDTOList);
    return estimateMatchingDTO;
  }
}
