/*
 * Resolves the vendor-to-Dortavik billing address pairing for billing terms. Vendor settings and
 * vendor address identifiers are fetched from the VMS client with a bearer token taken from the
 * cache factory. They become BillingAddressDetailDTOs, get a Dortavik state code chosen by the
 * setting's Dortavik site applicability, and are then matched to an active stored
 * BillingAddressDetail or saved as a new one. Rent terms go through the overload that loads vendor
 * settings first, while the single-vendor path passes settings it already holds. Vendors whose
 * site applicability is FIXED take their address code from their setting; the others get one from
 * the VMS lookup by vendor and state.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBillingVendorMapping;
import com.dortavik.expense.billing.repository.mysql.BillingAddressDetailRepository;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.vms.dtos.VendorAddressIdentifierDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.vms.enums.SiteApplicability;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

@Service
public class BillingAddressDetailServiceImpl implements BillingAddressDetailService {

  private static final Logger log = LoggerFactory.getLogger(BillingAddressDetailServiceImpl.class);

  @Autowired
  private BillingAddressDetailRepository billingAddressDetailRepository;

  @Autowired
  private VMSServiceClient vmsServiceClient;

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private StateCacheService stateCacheService;

  @Override
  public BillingAddressDetailDTO convert(BillingAddressDetail billingAddressDetail) {
    // A null entity yields an empty DTO instead of null.
    if (billingAddressDetail == null) {
      return new BillingAddressDetailDTO();
    }
    return BillingAddressDetailDTO.builder()
        .dortavikStateCode(billingAddressDetail.getDortavikStateCode())
        .vendorStateCode(billingAddressDetail.getVendorStateCode())
        .vendorAddressCode(billingAddressDetail.getVendorAddressCode()).build();
  }

  @Override
  public BillingAddressDetail getOrCreateIfNotFound(BillingAddressDetailDTO
      billingAddressDetailDTO) {

    // Looks for an active row matching the DTO's vendor address code, vendor state code and
    // Dortavik state code; a new row is built from the DTO and saved only when none is found, and
    // either way the entity is returned.
    BillingAddressDetail billingAddressDetail =
        billingAddressDetailRepository.findByVendorAddressCodeAndVendorStateCodeAndDortavikAddressCodeAndDortavikStateCodeAndIsActiveIsTrue(
            billingAddressDetailDTO.getVendorAddressCode(), billingAddressDetailDTO.getVendorStateCode(),
            billingAddressDetailDTO.getDortavikStateCode(), billingAddressDetailDTO.getDortavikStateCode());

    if (billingAddressDetail == null) {
      billingAddressDetail = new BillingAddressDetail();
      billingAddressDetail.setDortavikStateCode(billingAddressDetailDTO.getDortavikStateCode());
      billingAddressDetail.setDortavikAddressCode(billingAddressDetailDTO.getDortavikStateCode());
      billingAddressDetail.setVendorStateCode(billingAddressDetailDTO.getVendorStateCode());
      billingAddressDetail.setVendorAddressCode(billingAddressDetailDTO.getVendorAddressCode());
      billingAddressDetailRepository.save(billingAddressDetail);
      log.info("New Billing address detail created {}", billingAddressDetail);
    }
    return billingAddressDetail;
  }

  /**
   * Builds a map of vendor code to state code to address identifiers from one VMS call; null or
   * empty input returns an empty map without calling VMS.
   */
  private Map<String, Map<String, List<String>>> getVendorAddressCodesByVendorStateCode(
      List<Pair<String, String>> vendorStateCodePairList, ExpenseType expenseType) {
    if (CollectionUtils.isEmpty(vendorStateCodePairList)) {
      return Collections.emptyMap();
    }

    // Fetches the address identifiers for each vendor/state pair, grouped by vendor code and then state code
    List<VendorAddressIdentifierDTO> vendorAddressIdentifierDTOList =
        vmsServiceClient.getBillingAddress(cacheFactory.getBearerToken(), expenseType,
            vendorStateCodePairList.stream().map(vendorStateCodePair -> {
              return VendorAddressIdentifierDTO.builder().vendorCode(vendorStateCodePair.getFirst())
                  .stateCode(vendorStateCodePair.getSecond()).build();
            }).collect(Collectors.toSet())).getResponse();

    // For example, entries (V1, KA, [A1]) and (V1, MH, [B1, B2]) group into {V1={KA=[A1], MH=[B1,
    // B2]}}; two entries with the same vendor and state make the inner toMap throw
    // IllegalStateException.
    return vendorAddressIdentifierDTOList.stream()
        .collect(Collectors.groupingBy(VendorAddressIdentifierDTO::getVendorCode,
            Collectors.toMap(VendorAddressIdentifierDTO::getStateCode,
                v -> CommonUtils.getListOrEmptyList(v.getAddressIdentifiers()))));
  }

  /**
   * Keys each returned setting by vendor code, so vendors VMS returns nothing for are absent from
   * the map, and two settings with the same vendor code make Collectors.toMap throw
   * IllegalStateException.
   */
  @Override
  public Map<String, VendorSettingDTO> getVendorSettingMap(Set<String> vendorCodes,
                                                           ExpenseType expenseType){
    return vmsServiceClient.getVendorSettings(cacheFactory.getBearerToken(), vendorCodes,
        Collections.singleton(expenseType)).getResponse().stream()
        .collect(Collectors.toMap(VendorSettingDTO::getVendorCode, Function.identity()));
  }

  /**
   * Returns any one setting VMS returns for this vendor and expense type, or null when the
   * response is empty or the call throws; the failure is logged with its full stack trace instead
   * of being propagated.
   */
  @Override
  public VendorSettingDTO getVendorSetting(String vendorCode, ExpenseType expenseType) {
    try {
      return CommonUtils.getListOrEmptyList(
           vmsServiceClient.getVendorSettings(
               cacheFactory.getBearerToken(),
               Collections.singleton(vendorCode),
               Collections.singleton(expenseType)).getResponse())
          .stream()
          .findAny()
          .orElse(null);
    } catch (Exception e) {
      log.error("Could not fetch vendor settings {}, e: {}",
          vendorCode, ExceptionUtils.getFullStackTrace(e));

      return null;
    }
  }

  /**
   * Builds one DTO per input pair, in input order, with vendor code and state; the address code is
   * filled only when VMS reported exactly one identifier for that vendor and state. For example
   * [A1] gives A1, while [B1, B2] or no entry gives the empty string.
   */
  private List<BillingAddressDetailDTO> getBillingAddressDetailDTOsByVendorStatePair(List<Pair<String, String>> vendorStateCodePairList, ExpenseType expenseType) {
    Map<String, Map<String, List<String>>> addressCodesMap = getVendorAddressCodesByVendorStateCode(vendorStateCodePairList, expenseType);

    return vendorStateCodePairList.stream().map(vendorStateCodePair ->
        BillingAddressDetailDTO.builder()
            .vendorCode(vendorStateCodePair.getFirst())
            .vendorStateCode(vendorStateCodePair.getSecond())
            .vendorAddressCode(
                addressCodesMap.getOrDefault(
                    vendorStateCodePair.getFirst(),
                    Collections.emptyMap()
                ).getOrDefault(
                    vendorStateCodePair.getSecond(),
                    Collections.emptyList()
                ).size() == 1 ?
                    addressCodesMap.get(vendorStateCodePair.getFirst())
                        .get(vendorStateCodePair.getSecond()).get(0) : "")
            .build()
    ).collect(Collectors.toList());
  }

  /**
   * Starts from the vendor code alone; the fixed site is copied into the vendor address code only
   * for FIXED site applicability and the address code stays unset otherwise.
   */
  private BillingAddressDetailDTO getBillingAddressDetailDTO(VendorSettingDTO vendorSettingDTO) {
    BillingAddressDetailDTO billingAddressDetail = BillingAddressDetailDTO.builder()
        .vendorCode(vendorSettingDTO.getVendorCode())
        .build();
    if (SiteApplicability.FIXED.equals(vendorSettingDTO.getVendorSiteApplicability())) {
      billingAddressDetail.setVendorAddressCode(vendorSettingDTO.getVendorFixedSite());
    }
    return billingAddressDetail;
  }

  /**
   * FIXED takes the configured fixed site, PLACE_OF_SERVICE takes the given service site, and any
   * other value falls back to the head-office state code. The applicability must be non-null,
   * since switching on a null enum throws NullPointerException; getBillingAddressDetail checks for
   * null before calling.
   */
  @Override
  public void setDortavikStateAddress(VendorSettingDTO vendorSettingDTO,
          BillingAddressDetailDTO billingAddressDetailDTO,
          String serviceSite){

    switch (vendorSettingDTO.getDortavikSiteApplicability()) {
      case FIXED:
        billingAddressDetailDTO.setDortavikStateCode(vendorSettingDTO.getDortavikFixedSite());
        break;
      case PLACE_OF_SERVICE:
        billingAddressDetailDTO.setDortavikStateCode(serviceSite);
        break;
      default:
        billingAddressDetailDTO.setDortavikStateCode(vendorSettingDTO.getDortavikHeadOfficeStateCode());
    }
  }

  /**
   * Resolves one stored billing address per vendor for a single service state; vendors with no
   * entry in vendorSettingMap are dropped from both paths below.
   */
  private Map<String, BillingAddressDetail> getVendorCodeVSBillingAddressByPlaceOfService(
      Set<String> vendorCodes,
      String serviceState,
      ExpenseType expenseType,
      Map<String, VendorSettingDTO> vendorSettingMap) {
    Map<String, BillingAddressDetail> billingAddressDetailMap = new HashMap<>();

    // Non-FIXED vendors are paired with the service state and get their address code from the VMS
    // identifier lookup.
    List<BillingAddressDetailDTO> billingAddressDetailDTOs = getBillingAddressDetailDTOsByVendorStatePair(
        vendorCodes.stream()
            .filter(vendorMapping -> vendorSettingMap.get(vendorMapping) != null)
            .filter(vendorMapping -> !SiteApplicability.FIXED.equals(
                vendorSettingMap.get(vendorMapping).getVendorSiteApplicability()))
            .map(vendorMapping -> Pair.of(vendorMapping, serviceState))
            .collect(Collectors.toList()),
        expenseType);

    // FIXED vendors skip the VMS lookup, taking the address code from their setting and the
    // service state as vendor state.
    billingAddressDetailDTOs.addAll(vendorCodes.stream()
        .filter(vendorMapping -> vendorSettingMap.get(vendorMapping) != null)
        .filter(vendorMapping ->  SiteApplicability.FIXED.equals(
            vendorSettingMap.get(vendorMapping).getVendorSiteApplicability()))
        .map(vendorMapping -> {
          BillingAddressDetailDTO billingAddressDetailDTO = getBillingAddressDetailDTO(
              vendorSettingMap.get(vendorMapping));
          billingAddressDetailDTO.setVendorStateCode(serviceState);
          return billingAddressDetailDTO;
        })
        .collect(Collectors.toList()));

    // Each DTO gets its Dortavik state and is then matched or saved; every vendor code is put at
    // most once, because the codes come from a set and the two filters above are disjoint.
    billingAddressDetailDTOs.forEach(billingAddressDetailDTO -> {
      setDortavikStateAddress(vendorSettingMap.get(billingAddressDetailDTO.getVendorCode()),
          billingAddressDetailDTO, serviceState);
      billingAddressDetailMap.put(billingAddressDetailDTO.getVendorCode(),
          getOrCreateIfNotFound(billingAddressDetailDTO));
    });

    return billingAddressDetailMap;
  }

  /**
   * Loads the settings from VMS first, so vendors without a returned setting get no entry in the
   * result.
   */
  private Map<String, BillingAddressDetail> getVendorCodeVSBillingAddressByPlaceOfService(
      Set<String> vendorCodes,
      String serviceState,
      ExpenseType expenseType) {
    Map<String, VendorSettingDTO> vendorSettingMap = getVendorSettingMap(
        vendorCodes, expenseType);
    return getVendorCodeVSBillingAddressByPlaceOfService(
        vendorCodes, serviceState, expenseType, vendorSettingMap);
  }

  /**
   * Uses the distinct vendor codes of the term's vendor mappings, with the term's OU state code as
   * the service state.
   */
  @Override
  public Map<String, BillingAddressDetail> getVendorCodeVSBillingAddressByRentBillingTerm(
      RentBillingTerm rentBillingTerm) {
    return getVendorCodeVSBillingAddressByPlaceOfService(
        rentBillingTerm.getRentBillingVendorMapping().stream()
            .map(RentBillingVendorMapping::getVendorCode).collect(Collectors.toSet()),
        rentBillingTerm.getOuStateCode(),
        rentBillingTerm.getExpenseType());
  }

  /**
   * Calls the place-of-service logic once per service state with a one-entry settings map, so no
   * VMS settings call is made; each call may still hit VMS for address identifiers and the
   * repository.
   */
  @Override
  public Map<String, BillingAddressDetail> getServiceStateCodeVSBillingAddressByVendorSettingDTO(
      VendorSettingDTO vendorSettingDTO, Set<String> serviceStateCodes){
    return serviceStateCodes.stream().collect(
        Collectors.toMap(Function.identity(), serviceStateCode ->
            getVendorCodeVSBillingAddressByPlaceOfService(
              Collections.singleton(vendorSettingDTO.getVendorCode()),
              serviceStateCode, vendorSettingDTO.getExpenseType(),
              Collections.singletonMap(vendorSettingDTO.getVendorCode(),
                  vendorSettingDTO)).get(vendorSettingDTO.getVendorCode())));

  }

  @Override
  public BillingAddressDetail getBillingAddressDetail(Map<String, String> siteMap,
      PartnerBillingTerm partnerBillingTerm, VendorSettingDTO vendorSettingDTO) {

    // A missing setting or term yields null and nothing is saved.
    if (vendorSettingDTO == null || partnerBillingTerm == null) {
      return null;
    }

    String siteCode = partnerBillingTerm.getSiteCode();
    BillingAddressDetailDTO billingAddressDetailDTO = CommonUtils.createBillingDetailDTO(vendorSettingDTO, null, vendorSettingDTO.getVendorCode(), siteCode, siteMap.get(siteCode));

    // The state comes from the state cache by the term's OU code and falls back to the site's
    // entry in siteMap when the cache gives a blank value.
    String state = stateCacheService.getStateByOu(partnerBillingTerm.getOuCode());

    if (StringUtils.isBlank(state)) {
      state = siteMap.get(siteCode);
    }

    // Without a Dortavik site applicability the resolved state is used directly; otherwise
    // setDortavikStateAddress decides, and it uses that state only for PLACE_OF_SERVICE.
    if (vendorSettingDTO.getDortavikSiteApplicability() != null) {
      setDortavikStateAddress(vendorSettingDTO, billingAddressDetailDTO, state);
    } else {
      billingAddressDetailDTO.setDortavikStateCode(state);
    }

    return getOrCreateIfNotFound(billingAddressDetailDTO);
  }

  @Override
  public Map<String, String> getStatesFromSiteCode(List<String> siteCodes) {
    // Null or empty input returns an empty map without a VMS call; otherwise the VMS response is
    // returned as the site-code-to-state map.
    if (CollectionUtils.isNotEmpty(siteCodes)) {
      return vmsServiceClient.getSiteStateByCode(cacheFactory.getBearerToken(), siteCodes).getResponse();
    }

    return Collections.emptyMap();
  }
}
