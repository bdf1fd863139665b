/*
 * Keeps one active billing term per manpower contract code in line with contract data, stored
 * through the repository. Contract data is merged into the active term, which is created when
 * absent. The term's OU and charge-type mappings are matched by a hash of OU code and charge type.
 * Discarding marks the active term inactive, so a later update starts a new term. Active terms can
 * also be paged by calendar day and expense type.
 */
package com.dortavik.expense.billing.service.manpower;

import com.dortavik.compass.vendorcontractapi.dto.manpower.ManpowerContractDTO;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingOuChargeMapping;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingTerm;
import com.dortavik.expense.billing.repository.mysql.manpower.ManpowerBillingTermRepository;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ManpowerBillingTermServiceImpl implements ManpowerBillingTermService {

  private static final Logger log = LoggerFactory.getLogger(ManpowerBillingTermServiceImpl.class);

  @Autowired
  ManpowerBillingTermRepository manpowerBillingTermRepository;

  @Override
  public ManpowerBillingTerm updateBillingTerm(ManpowerContractDTO manpowerContractDTO) {
    // Only an active term is looked up, so an inactive term with the same contract code is never
    // reused.
    ManpowerBillingTerm existingManpowerBillingTerm =
        manpowerBillingTermRepository.findByContractCodeAndIsActiveIsTrue(
            manpowerContractDTO.getCode());

    // if billing term doesn't exist create new
    if (existingManpowerBillingTerm == null) {
      existingManpowerBillingTerm = new ManpowerBillingTerm();
      existingManpowerBillingTerm.setContractCode(manpowerContractDTO.getCode());
      existingManpowerBillingTerm.setManpowerBillingOuChargeMappingList(new ArrayList<>());
      existingManpowerBillingTerm.setExpenseType(manpowerContractDTO.getExpenseType());
    }
    ManpowerBillingTerm manpowerBillingTerm = existingManpowerBillingTerm;

    // update billing term
    manpowerBillingTerm.setEffectiveDate(manpowerContractDTO.getEffectiveDate());
    manpowerBillingTerm.setExpiryDate(manpowerContractDTO.getExpiryDate());
    manpowerBillingTerm.setStatus(manpowerContractDTO.getStatus());
    // getManpowerContractProfile() must be non-null; a missing profile throws a
    // NullPointerException here, before anything is saved.
    manpowerBillingTerm.setVendorCode(
        manpowerContractDTO.getManpowerContractProfile().getVendorCode());

    // Indexes the existing mappings by hash. Collectors.toMap throws IllegalStateException if two
    // existing mappings give the same hash; a new term yields an empty map.
    Map<String, ManpowerBillingOuChargeMapping> manpowerBillingOuMap =
        manpowerBillingTerm.getManpowerBillingOuChargeMappingList().stream()
            .collect(
                Collectors.toMap(
                    CommonUtils::createHash,
                    Function.identity()));

    // iter over commercials
    manpowerContractDTO
        .getManpowerCommercials()
        .forEach(
            manpowerCommercialDTO ->
                // iter over commercial charges
                manpowerCommercialDTO
                    .getManpowerServicesCharges()
                    .forEach(
                        manpowerServicesChargeDTO -> {
                          // The key joins the commercial's OU code with each charge's type, so one
                          // commercial with two charge types matches two separate mappings.
                          String hash =
                              CommonUtils.createHash(
                                  manpowerCommercialDTO.getOuCode(),
                                  manpowerServicesChargeDTO.getChargeType());
                          // find if ou + charge type exists
                          ManpowerBillingOuChargeMapping manpowerBillingOuMapping =
                              manpowerBillingOuMap.get(
                                  hash);

                          // if doesnt exist create new
                          if (manpowerBillingOuMapping == null) {
                            // Only a new mapping gets site, line of business, charge basis,
                            // service end date and the link back to the term. An existing mapping
                            // keeps its stored values for those fields.
                            manpowerBillingOuMapping = new ManpowerBillingOuChargeMapping();
                            manpowerBillingOuMapping.setOuCode(manpowerCommercialDTO.getOuCode());
                            manpowerBillingOuMapping.setSiteCode(manpowerCommercialDTO.getSiteCode());
                            manpowerBillingOuMapping.setLineOfBusiness(
                                manpowerCommercialDTO.getLineOfBusiness());
                            manpowerBillingOuMapping.setChargeBasis(
                                manpowerCommercialDTO.getChargeBasis());
                            manpowerBillingOuMapping.setServiceEndDate(
                                manpowerCommercialDTO.getServiceEndDate());
                            manpowerBillingOuMapping.setManpowerBillingTerm(
                                manpowerBillingTerm);
                            manpowerBillingTerm.getManpowerBillingOuChargeMappingList().add(
                                manpowerBillingOuMapping);
                          }

                          // update mappings
                          manpowerBillingOuMapping.setChargeType(
                              manpowerServicesChargeDTO.getChargeType());
                          // Charge type and amount are overwritten on every match, so an existing
                          // mapping takes the latest amount. Mappings whose hash is no longer in
                          // the contract stay in the list unchanged.
                          manpowerBillingOuMapping.setChargeAmount(
                              manpowerServicesChargeDTO.getChargeAmount());
                        }));

    // The term is saved once, after all mappings are merged. The method returns the in-memory
    // instance, not the result of save.
    manpowerBillingTermRepository.save(manpowerBillingTerm);
    log.info("updated billing terms {}", manpowerBillingTerm.getContractCode());
    return manpowerBillingTerm;
  }

  @Override
  public ManpowerBillingTerm discardBillingTerm(ManpowerContractDTO manpowerContractDTO) {
    // Returns null when the contract has no active term. Otherwise it records the contract's
    // status and expiry, sets active to false and returns the saved entity.
    ManpowerBillingTerm manpowerBillingTerm =
        manpowerBillingTermRepository.findByContractCodeAndIsActiveIsTrue(manpowerContractDTO.getCode());
    if (manpowerBillingTerm != null) {
      manpowerBillingTerm.setStatus(manpowerContractDTO.getStatus());
      manpowerBillingTerm.setActive(false);
      manpowerBillingTerm.setExpiryDate(manpowerContractDTO.getExpiryDate());
      return manpowerBillingTermRepository.save(manpowerBillingTerm);
    }
    return null;
  }

  @Override
  public Page<ManpowerBillingTerm> getActiveBillingTerm(
      Integer date, ExpenseType expenseType, Pageable page) {
    // The day id becomes the millisecond start of that day and is used for both bounds. A term
    // matches when its effective date is at or before that instant and its expiry is at or after
    // it, so terms that start or end that day are included. Results must also be active and of the
    // given type, and are ordered by id.
    Long dateInMillis = DurationUtils.getStartOfDayFromDateId(date).getMillis();
    return manpowerBillingTermRepository
        .findByEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndExpenseTypeAndIsActiveIsTrueOrderById(
            dateInMillis, dateInMillis, expenseType, page);
  }
}
