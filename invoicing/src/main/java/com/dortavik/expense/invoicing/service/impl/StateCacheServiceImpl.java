/*
 * Serves state details from three in-memory caches, keyed by state code, by ISO code and by
 * display name, all filled from the meta-store client. Each lookup first runs its own health
 * check, which refills that cache from the client when CommonUtils.checkIfEmpty reports it empty
 * for the META key. Every fill ends by putting META with an empty StateDTO. The caches are static,
 * so all instances share them, and an unknown key returns null. getSanitizedAddress builds a
 * one-line address from a StateDTO's fields.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.dortavik.expense.invoicing.client.MetaStoreClient;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.StateDTO;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StateCacheServiceImpl implements StateCacheService {

  private static final Logger log = LoggerFactory.getLogger(StateCacheServiceImpl.class);

  /**
   * META is written after every fill, so a lookup by "META" returns DEFAULT_DETAILS, an empty
   * StateDTO, rather than null.
   */
  private static final String DEFAULT_STATE = "META";

  private static final StateDTO DEFAULT_DETAILS = new StateDTO();

  private static Cache<String, StateDTO> stateCodeVsStateDetails =
      CommonUtils.buildTimeBasedCache(TimeUnit.MINUTES, 120, 1000);

  private static Cache<String, StateDTO> stateIsoCodeVsStateDetails =
      CommonUtils.buildTimeBasedCache(TimeUnit.MINUTES, 120, 1000);

  private static Cache<String, StateDTO> stateDisplayNameVsStateDetails =
      CommonUtils.buildTimeBasedCache(TimeUnit.MINUTES, 120, 1000);

  @Autowired
  private MetaStoreClient metaStoreClient;

  private void prefill() {
    Response<Map<String, StateDTO>> response = metaStoreClient.getStateCodeToDetailsMap(false);
    // Entries from the client are added on top of what is cached; existing keys are overwritten
    // and none are removed.
    stateCodeVsStateDetails.putAll(response.getResponse());
    stateCodeVsStateDetails.put(DEFAULT_STATE, DEFAULT_DETAILS);
  }

  private void prefillIso() {
    // Same fill as prefill, but the client is called with true, and that map is stored as the
    // ISO-code cache.
    Response<Map<String, StateDTO>> response = metaStoreClient.getStateCodeToDetailsMap(true);
    stateIsoCodeVsStateDetails.putAll(response.getResponse());
    stateIsoCodeVsStateDetails.put(DEFAULT_STATE, DEFAULT_DETAILS);
  }

  private void prefillDisplayName() {
    Response<Map<String, StateDTO>> response = metaStoreClient.getStateCodeToDetailsMap(false);
    try {
      for (Map.Entry<String, StateDTO> entry : response.getResponse().entrySet()) {
        // Re-keys the code map by display name, and when two states share a display name the later
        // entry wins. A failure, such as a null display name that the Guava cache rejects, stops
        // the loop but keeps the entries already put.
        stateDisplayNameVsStateDetails.put(entry.getValue().getDisplayName(), entry.getValue());
      }
    } catch (Exception e) {
      log.error("Exception while prefilling State  display name Vs State cache: {}",
          ExceptionUtils.getStackTrace(e));
    }
    // Written even after a failed loop, so META is always present once a fill has run.
    stateDisplayNameVsStateDetails.put(DEFAULT_STATE, DEFAULT_DETAILS);
  }

  private void checkCacheHealth() {
    if (CommonUtils.checkIfEmpty(stateCodeVsStateDetails, DEFAULT_STATE)) {
      prefill();
    }
  }

  private void checkIsoCacheHealth() {
    if (CommonUtils.checkIfEmpty(stateIsoCodeVsStateDetails, DEFAULT_STATE)) {
      prefillIso();
    }
  }

  private void checkDisplayNameCacheHealth() {
    if (CommonUtils.checkIfEmpty(stateDisplayNameVsStateDetails, DEFAULT_STATE)) {
      prefillDisplayName();
    }
  }

  @Override
  public StateDTO getStateDetailsByStateCode(String stateCode) {
    checkCacheHealth();
    return stateCodeVsStateDetails.getIfPresent(stateCode);
  }

  @Override
  public StateDTO getStateDetailsByStateIsoCode(String stateIsoCode) {
    checkIsoCacheHealth();
    return stateIsoCodeVsStateDetails.getIfPresent(stateIsoCode);
  }

  @Override
  public StateDTO getStateDetailsByStateDisplayName(String stateDisplayName) {
    checkDisplayNameCacheHealth();
    return stateDisplayNameVsStateDetails.getIfPresent(stateDisplayName);
  }

  @Override
  public String getSanitizedAddress(StateDTO stateDTO) {

    // A blank second line or landmark is skipped, while city, pincode and display name are always
    // appended. Example: line one "A", blank line two, landmark "L", city "C", pincode "P" and
    // display name "S" give "A,L,C-P,S".
    String address = CommonUtils.getNonNull(stateDTO.getAddressLine1());

    if (StringUtils.isNotEmpty(stateDTO.getAddressLine2()) && StringUtils.isNotBlank(stateDTO
        .getAddressLine2())) {
      address = Joiner.on(",")
          .join(address, CommonUtils.getNonNull(stateDTO.getAddressLine2()));
    }

    if (StringUtils.isNotEmpty(stateDTO.getLandmark()) && StringUtils.isNotBlank(stateDTO.getLandmark())) {
      address = Joiner.on(",")
          .join(address, CommonUtils.getNonNull(stateDTO.getLandmark()));
    }

    address = Joiner.on(",").join(address, CommonUtils.getNonNull(stateDTO.getCity()));
    address = Joiner.on("-").join(address, CommonUtils.getNonNull(stateDTO.getPincode()));
    address = Joiner.on(",").join(address, CommonUtils.getNonNull(stateDTO.getDisplayName()));

    return address;
  }
}
