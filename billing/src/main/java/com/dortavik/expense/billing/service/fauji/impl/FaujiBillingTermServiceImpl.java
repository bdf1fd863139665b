/*
 * Keeps the stored billing term of a Fauji vendor contract in line with the FaujiContractDTO
 * passed in. updateBillingTerm upserts the term, then its OU mappings keyed by OU code, then the
 * additional charges under each mapping keyed by charge type, and saves the term once at the end.
 * discardBillingTerm turns the active term inactive. The other two methods read active terms back,
 * one by contract code and one by a day that must fall within the term's effective and expiry
 * dates. All reads and writes go through the injected repository, and the service keeps no other
 * state.
 */
package com.dortavik.expense.billing.service.fauji.impl;

import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.fauji.FaujiChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingAdditionalCharge;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingOuMapping;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingTerm;
import com.dortavik.expense.billing.repository.mysql.fauji.FaujiBillingTermRepository;
import com.dortavik.expense.billing.service.fauji.FaujiBillingTermService;
import com.dortavik.expense.billing.utils.DurationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service bean whose one collaborator is injected by field.
 */
@Service
public class FaujiBillingTermServiceImpl implements FaujiBillingTermService {

  private static final Logger log = LoggerFactory.getLogger(FaujiBillingTermServiceImpl.class);

  /**
   * Single persistence point for billing terms; every method here reads or writes through it.
   */
  @Autowired private FaujiBillingTermRepository faujiBillingTermRepository;

  @Override
  public FaujiBillingTerm updateBillingTerm(FaujiContractDTO faujiContractDTO) {
    // Only an active term for the contract code is reused. When none exists, a fresh term is
    // built, so an inactive earlier term is never picked up again.
    FaujiBillingTerm existingFaujiBillingTerm =
        faujiBillingTermRepository.findByContractCodeAndIsActiveIsTrue(faujiContractDTO.getCode());
    if (existingFaujiBillingTerm == null) {
      existingFaujiBillingTerm = new FaujiBillingTerm();
      existingFaujiBillingTerm.setContractCode(faujiContractDTO.getCode());
      // The empty list gives the stream below a list to read from when the term is new.
      existingFaujiBillingTerm.setFaujiBillingOuMappingList(new ArrayList<>());
    }
    FaujiBillingTerm faujiBillingTerm = existingFaujiBillingTerm;
    // Dates, status and vendor code are overwritten from the DTO on every call, for new and
    // existing terms alike.
    faujiBillingTerm.setEffectiveDate(faujiContractDTO.getEffectiveDate());
    faujiBillingTerm.setExpiryDate(faujiContractDTO.getExpiryDate());
    faujiBillingTerm.setStatus(faujiContractDTO.getStatus());

    faujiBillingTerm.setVendorCode(faujiContractDTO.getFaujiContractProfile().getVendorCode());

    // Indexes the stored mappings by OU code. Collectors.toMap throws IllegalStateException if two
    // stored mappings share an OU code, so OU codes must be unique within a term.
    Map<String, FaujiBillingOuMapping> faujiBillingOuMap =
        faujiBillingTerm.getFaujiBillingOuMappingList().stream()
            .collect(Collectors.toMap(FaujiBillingOuMapping::getOuCode, Function.identity()));
    faujiContractDTO
        .getFaujiCommercials()
        .forEach(
            faujiCommercialDTO -> {
              FaujiBillingOuMapping existingFaujiBillingOuMapping =
                  faujiBillingOuMap.get(faujiCommercialDTO.getOuCode());
              // An OU code that has no mapping yet gets a new one, with its back reference to the
              // term and an empty charge list. Site code and line of business are set only here,
              // so later updates do not change them on an existing mapping. Mappings whose OU code
              // is not in the DTO are kept as they are.
              if (existingFaujiBillingOuMapping == null) {
                existingFaujiBillingOuMapping = new FaujiBillingOuMapping();
                existingFaujiBillingOuMapping.setOuCode(faujiCommercialDTO.getOuCode());
                existingFaujiBillingOuMapping.setSiteCode(faujiCommercialDTO.getSiteCode());
                existingFaujiBillingOuMapping.setLineOfBusiness(
                    faujiCommercialDTO.getLineOfBusiness());
                existingFaujiBillingOuMapping.setFaujiBillingTerm(faujiBillingTerm);
                existingFaujiBillingOuMapping.setChargeBasis(faujiCommercialDTO.getChargeBasis());
                existingFaujiBillingOuMapping.setServiceEndDate(faujiCommercialDTO.getServiceEndDate());
                existingFaujiBillingOuMapping.setFaujiBillingAdditionalCharges(new ArrayList<>());
                faujiBillingTerm.getFaujiBillingOuMappingList().add(existingFaujiBillingOuMapping);
              }
              FaujiBillingOuMapping faujiBillingOuMapping = existingFaujiBillingOuMapping;
              // Commission falls back to zero when it does not apply, so a percentage stored by an
              // earlier update is cleared rather than kept.
              faujiBillingOuMapping.setCommissionPercent(
                  faujiCommercialDTO.getCommissionApplicable()
                      ? faujiCommercialDTO.getCommissionPercentage()
                      : BigDecimal.ZERO);
              faujiBillingOuMapping.setInputType(faujiCommercialDTO.getInputType());
              // Only the amount that matches the input type is kept and the other is zeroed. For
              // example, ATTENDANCE with a cost per labour of 500 stores costPerLabour 500 and
              // cargoCharges 0, and CARGO does the reverse.
              faujiBillingOuMapping.setCargoCharges(
                  InputType.CARGO.equals(faujiCommercialDTO.getInputType())
                      ? faujiCommercialDTO.getCargoHandlingCharges()
                      : BigDecimal.ZERO);
              faujiBillingOuMapping.setCostPerLabour(
                  InputType.ATTENDANCE.equals(faujiCommercialDTO.getInputType())
                      ? faujiCommercialDTO.getCostPerLabour()
                      : BigDecimal.ZERO);
              // Charge basis and service end date are set again here so that existing mappings
              // also take the DTO values, not only new ones.
              faujiBillingOuMapping.setChargeBasis(faujiCommercialDTO.getChargeBasis());
              faujiBillingOuMapping.setServiceEndDate(faujiCommercialDTO.getServiceEndDate());
              // The same keyed upsert one level down: charges are matched by charge type, and a
              // repeated charge type among the stored charges makes toMap throw.
              Map<FaujiChargeType, FaujiBillingAdditionalCharge> faujiBillingAdditionalChargeMap =
                  faujiBillingOuMapping.getFaujiBillingAdditionalCharges().stream()
                      .collect(
                          Collectors.toMap(
                              FaujiBillingAdditionalCharge::getChargeType, Function.identity()));
              // A null or empty payment list leaves the stored charges untouched. Charge types
              // missing from the DTO are never removed either.
              if (CollectionUtils.isNotEmpty(faujiCommercialDTO.getFaujiAdditionalPayments())) {
                faujiCommercialDTO
                    .getFaujiAdditionalPayments()
                    .forEach(
                        otherCharges -> {
                          FaujiBillingAdditionalCharge faujiBillingAdditionalCharge =
                              faujiBillingAdditionalChargeMap.get(otherCharges.getChargeType());
                          // An unmatched charge type adds a new charge to the mapping; a matched
                          // one is overwritten field by field below.
                          if (faujiBillingAdditionalCharge == null) {
                            faujiBillingAdditionalCharge = new FaujiBillingAdditionalCharge();
                            faujiBillingOuMapping
                                .getFaujiBillingAdditionalCharges()
                                .add(faujiBillingAdditionalCharge);
                          }
                          faujiBillingAdditionalCharge.setChargeAmount(
                              otherCharges.getChargeAmount());
                          faujiBillingAdditionalCharge.setChargeType(otherCharges.getChargeType());
                          faujiBillingAdditionalCharge.setFaujiChargeApplicability(
                              otherCharges.getChargeApplicability());
                          // Same zero fallback as the commission at mapping level.
                          faujiBillingAdditionalCharge.setCommissionPercent(
                              otherCharges.getCommissionApplicability()
                                  ? otherCharges.getCommissionPercentage()
                                  : BigDecimal.ZERO);
                          faujiBillingAdditionalCharge.setFaujiBillingOuMapping(
                              faujiBillingOuMapping);
                        });
              }
            });

    // The term is saved once, after every mapping and charge has been changed in memory, and the
    // method returns that same in-memory object.
    faujiBillingTermRepository.save(faujiBillingTerm);
    log.info("updated billing terms {}", faujiBillingTerm.getContractCode());
    return faujiBillingTerm;
  }

  @Override
  public FaujiBillingTerm discardBillingTerm(FaujiContractDTO faujiContractDTO) {
    FaujiBillingTerm existingFaujiBillingTerm =
        faujiBillingTermRepository.findByContractCodeAndIsActiveIsTrue(faujiContractDTO.getCode());
    // With no active term there is nothing to discard and null is returned, so callers must handle
    // null.
    if (existingFaujiBillingTerm != null) {
      existingFaujiBillingTerm.setStatus(faujiContractDTO.getStatus());
      // Clearing the active flag removes the term from every active lookup in this class. A later
      // updateBillingTerm for the same code then starts a new term.
      existingFaujiBillingTerm.setActive(false);
      existingFaujiBillingTerm.setExpiryDate(faujiContractDTO.getExpiryDate());
      return faujiBillingTermRepository.save(existingFaujiBillingTerm);
    }
    return null;
  }

  @Override
  public Page<FaujiBillingTerm> getActiveBillingTerm(Integer date, Pageable page) {
    // Turns the integer date id into the millisecond value at the start of that day, as given by
    // DurationUtils.
    Long dateInMillis = DurationUtils.getStartOfDayFromDateId(date).getMillis();
    // Both bounds are inclusive: a term matches when effectiveDate <= t <= expiryDate for that
    // start-of-day t, so a term whose expiry equals t still counts on that day. Ordering by id
    // keeps paging stable.
    return faujiBillingTermRepository
        .findByEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndIsActiveIsTrueOrderById(
            dateInMillis, dateInMillis, page);
  }

  @Override
  public FaujiBillingTerm getByContractCode(String contractCode) {
    return faujiBillingTermRepository.findByContractCodeAndIsActiveIsTrue(contractCode);
  }
}
