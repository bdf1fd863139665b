/*
 * Maintains fuel billing terms built from vendor fuel contracts, plus the discount slabs attached
 * to them. Contract DTOs are mapped by convert and saved by createBillingTerms, and
 * updateBillingTerm later syncs only the expiry date and status. The lookups by contract or site
 * code share one pattern: a missing term comes back as null unless failFast is true, in which case
 * an ExpenseBillingException is thrown. getSiteCodesByPumpType takes site codes from local terms
 * and fetches their card details from the VMS client. markExpireFuelBillingTerm moves the ACTIVE
 * terms picked by getExpiringContractCodes to EXPIRED.
 */
package com.dortavik.expense.billing.service.fuel.impl;

import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.dto.fuel.FuelContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.SlabType;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.entity.mysql.CommercialSlab;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.CommercialSlabRepository;
import com.dortavik.expense.billing.repository.mysql.fuel.FuelBillingTermRepository;
import com.dortavik.expense.billing.service.fuel.FuelBillingTermService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.SiteExpenseCardDetailsDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FuelBillingTermServiceImpl implements FuelBillingTermService {

  private static final Logger log = LoggerFactory.getLogger(FuelBillingTermServiceImpl.class);

  @Autowired
  private FuelBillingTermRepository fuelBillingTermRepository;

  @Autowired
  private CommercialSlabRepository commercialSlabRepository;

  @Autowired
  private VMSServiceClient vmsServiceClient;

  @Autowired
  private ICacheFactory iCacheFactory;

  @Override
  public FuelBillingTerm createBillingTerms(FuelContractDTO fuelContractDTO) {
    try {
      // Any failure here, whether in convert (for example a contract with no pump type) or in the
      // save, is replaced by an ExpenseBillingException whose message holds only the contract
      // code; the full DTO goes only to the log.
      return fuelBillingTermRepository.save(convert(fuelContractDTO));
    } catch (Exception e) {
      log.error("cannot create Fuel Billing Term for Contract Code: {} , fuelContractDTO: {}",
          fuelContractDTO.getCode(), fuelContractDTO);
      throw new ExpenseBillingException(
          String.format("cannot create Fuel Billing Term for Contract Code: %s",
              fuelContractDTO.getCode()));
    }
  }

  @Override
  public FuelBillingTerm updateBillingTerm(FuelContractDTO fuelContractDTO,
      FuelBillingTerm fuelBillingTerm) {
    // Only the expiry date and status are copied from the contract; every other field keeps the
    // value set when the term was created.
    fuelBillingTerm.setExpiryDate(fuelContractDTO.getExpiryDate());
    fuelBillingTerm.setStatus(fuelContractDTO.getStatus());
    // A DISCARDED contract also deactivates the term; any other status leaves the active flag as
    // it was, so this method never reactivates a term.
    if (VendorContractStatus.DISCARDED.equals(fuelContractDTO.getStatus())) {
      fuelBillingTerm.setActive(Boolean.FALSE);
    }
    return fuelBillingTermRepository.save(fuelBillingTerm);
  }

  @Override
  public FuelBillingTerm getBillingTermByContractCode(String contractCode, Boolean failFast) {
    FuelBillingTerm fuelBillingTerm = fuelBillingTermRepository.findByContractCode(contractCode);
    // With failFast false, a missing term is returned as null, so callers must check for it.
    if (fuelBillingTerm == null && failFast) {
      log.error("Billing term does not exists for contract-code {}.", contractCode);
      throw new ExpenseBillingException(
          String.format("Billing term does not exists for contract-code %s.", contractCode));
    }
    return fuelBillingTerm;
  }

  @Override
  public FuelBillingTerm getBillingTermBySiteCode(String siteCode, VendorContractStatus status,
      Long timestamp, Boolean failFast) {
    // How the timestamp narrows the match is decided by the repository query, not here.
    FuelBillingTerm fuelBillingTerm = fuelBillingTermRepository
        .findBySiteCodeAndStatus(siteCode, status, timestamp);
    if (fuelBillingTerm == null && failFast) {
      log.error("Billing term does not exists for site-code {}.", siteCode);
      throw new ExpenseBillingException(
          String.format("Billing term does not exists for site-code %s.", siteCode));
    }
    return fuelBillingTerm;
  }

  /**
   * Works like the single-status lookup above, but passes a list of statuses to the repository.
   */
  @Override
  public FuelBillingTerm getBillingTermBySiteCode(String siteCode,
      List<VendorContractStatus> statuses,
      Long timestamp, Boolean failFast) {
    FuelBillingTerm fuelBillingTerm = fuelBillingTermRepository
        .findBySiteCodeAndStatusIn(siteCode, statuses, timestamp);
    if (fuelBillingTerm == null && failFast) {
      log.error("Billing term does not exists for site-code {}.", siteCode);
      throw new ExpenseBillingException(
          String.format("Billing term does not exists for site-code %s.", siteCode));
    }
    return fuelBillingTerm;
  }

  @Override
  public FuelBillingTerm convert(FuelContractDTO fuelContractDTO) {
    FuelBillingTerm fuelBillingTerm = new FuelBillingTerm();
    // Fields are copied one to one, except pumpType, which stores the name of the DTO's pump type,
    // so a contract without one fails here with a NullPointerException.
    fuelBillingTerm.setContractCode(fuelContractDTO.getCode());
    fuelBillingTerm.setVendorCode(fuelContractDTO.getVendorCode());
    fuelBillingTerm.setSiteCode(fuelContractDTO.getSiteCode());
    fuelBillingTerm.setStatus(fuelContractDTO.getStatus());
    fuelBillingTerm.setCreditPeriod(fuelContractDTO.getCreditPeriod());
    fuelBillingTerm.setBillingCycle(fuelContractDTO.getBillingCycle());
    fuelBillingTerm.setEffectiveDate(fuelContractDTO.getEffectiveDate());
    fuelBillingTerm.setExpiryDate(fuelContractDTO.getExpiryDate());
    fuelBillingTerm.setPumpType(fuelContractDTO.getPumpType().getName());
    fuelBillingTerm.setDiscountBasis(fuelContractDTO.getDiscountBasis());
    return fuelBillingTerm;
  }

  @Override
  public List<CommercialSlab> createDiscountSlabs(Long billingTermId,
      List<CommercialSlabDTO> commercialSlabDTOList) {
    // A null or empty slab list saves nothing and returns a new empty list.
    if (CollectionUtils.isNotEmpty(commercialSlabDTOList)) {
      List<CommercialSlab> commercialSlabs = new ArrayList<>();
      for (CommercialSlabDTO commercialSlabDTO : commercialSlabDTOList) {
        CommercialSlab commercialSlab = new CommercialSlab();
        commercialSlab.setFrom(commercialSlabDTO.getFrom());
        commercialSlab.setTo(commercialSlabDTO.getTo());
        // Whatever the DTO holds, each slab is stored as DISCOUNT and tied to the term through
        // referenceId.
        commercialSlab.setSlabType(SlabType.DISCOUNT);
        commercialSlab.setValue(commercialSlabDTO.getValue());
        commercialSlab.setReferenceId(billingTermId);
        commercialSlabs.add(commercialSlab);
      }
      return commercialSlabRepository.saveAll(commercialSlabs);
    }
    return new ArrayList<>();
  }

  @Override
  public List<CommercialSlab> getDiscountSlabs(Long billingTermId, Boolean failFast) {
    // Every slab the repository finds for the reference id is returned; no filtering by slab type
    // happens here.
    List<CommercialSlab> discountSlabs =
        commercialSlabRepository.findByReferenceId(billingTermId);
    // A missing slab set is logged at info level before the throw, while the missing-term lookups
    // log at error.
    if (CollectionUtils.isEmpty(discountSlabs) && failFast) {
      log.info("discount partnerCommercialSlabs not found for bill-term-id: {}.", billingTermId);
      throw new ExpenseBillingException(
          String
              .format("discount partnerCommercialSlabs not found for bill-term-id: %s.",
                  billingTermId));
    }
    return discountSlabs;
  }

  @Override
  public List<SiteExpenseCardDetailsDTO> getSiteCodesByPumpType(String pumpType) {
    // Both ACTIVE and EXPIRED contracts count, so sites whose contract has lapsed still get their
    // cards; an empty result stops before any call to the VMS service.
    List<String> siteCodes = fuelBillingTermRepository
        .findSiteCodesByPumpTypeAndStatusIn(pumpType,
            Arrays.asList(VendorContractStatus.ACTIVE, VendorContractStatus.EXPIRED));
    if (CollectionUtils.isEmpty(siteCodes)) {
      throw new ExpenseBillingException(
          String.format("No Active Contract found for pump type : %s", pumpType));
    }
    // The cached SSO token is sent as a bearer credential, and only FUEL expense cards are
    // requested for the collected site codes.
    Response<List<SiteExpenseCardDetailsDTO>> response = vmsServiceClient.getSiteCardDetails(
        "Bearer " + iCacheFactory.getSsoToken(), ExpenseType.FUEL, siteCodes);

    if (CommonUtils.isEmptyResponse(response)) {
      log.error("No Card found for pump type : {}", pumpType);
      throw new ExpenseBillingException(
          String.format("No Card found for pump type : %s", pumpType));
    }
    // Builds a summary line for the log: for site S1 with cards C1 (limit 500) and C2 (limit 300),
    // the reduce starts from ": " and concatenates each pair, giving " S1: C1 500C2 300".
    StringBuilder info = new StringBuilder();
    response.getResponse().forEach(r -> {
      info.append(" " + r.getSiteCode());
      if (r.getFuelAttributesDTO() != null
          && CollectionUtils.isNotEmpty(r.getFuelAttributesDTO().getCardDetails())) {
        info.append(r.getFuelAttributesDTO().getCardDetails().stream()
            .map(c -> c.getNumber() + " " + c.getMonthlyLimit()).reduce(": ", String::concat));
      }
    });
    log.info("site card details received for pump-type: {}, response cards: {}", pumpType, info);
    List<String> responseSiteCodes = new ArrayList<>();
    response.getResponse().forEach(re -> responseSiteCodes.add(re.getSiteCode()));
    // The VMS list is returned as received, without checking it against the local site codes.
    return response.getResponse();
  }

  @Transactional
  @Override
  public Integer markExpireFuelBillingTerm(Long timestamp) {
    // This call goes directly to this instance, so the lookup runs inside this method's
    // transaction.
    List<String> contractCodes = getExpiringContractCodes(timestamp);
    log.info("Contracts to be expired: {}", contractCodes);
    // With nothing to expire, the update query is skipped and 0 is returned.
    if (CollectionUtils.isEmpty(contractCodes)) {
      return 0;
    }
    // The Integer returned is the count that the repository's markExpire reports.
    return fuelBillingTermRepository
        .markExpire(contractCodes, VendorContractStatus.EXPIRED);
  }

  @Override
  public List<String> getExpiringContractCodes(Long timestamp) {
    // Only the ACTIVE status is passed to the query, together with the caller's timestamp.
    return fuelBillingTermRepository
        .findContractCodeByExpiryDateBeforeAndStatus(timestamp, VendorContractStatus.ACTIVE);
  }
}
