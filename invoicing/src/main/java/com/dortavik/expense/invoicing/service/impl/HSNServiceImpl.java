/*
 * Maintains the HSN table that maps each code to a GST percentage. It offers a bulk upsert that
 * also reactivates codes, a soft delete that clears the active flag, single and batch rate
 * lookups, and a substring search over codes. A combined lookup passes the rate of an active code
 * to GSTService with two state codes to build GST details.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.entity.mysql.HSN;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.HSNRepository;
import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.HSNService;
import com.dortavik.meta.dtos.GstDetailsDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HSNServiceImpl implements HSNService {

  private static final Logger log = LoggerFactory.getLogger(HSNServiceImpl.class);

  @Autowired
  private HSNRepository hsnRepository;

  @Autowired
  private GSTService gstService;

  /**
   * Upserts rates. computeIfAbsent first inserts a fresh entity for an unknown code, so the
   * computeIfPresent that follows always finds an entry and sets the rate and active flag on new
   * and existing rows alike, which also revives a deleted code. Example: the input {A=18, B=5}
   * with only A stored gives newCodes [A updated to 18, new B at 5], all active and saved in one
   * saveAll.
   */
  @Override
  @Transactional
  public void updateHSNCodes(Map<String, BigDecimal> codeVsGSTMap) {
    // Collectors.toMap throws IllegalStateException if the repository returns two rows with the
    // same code.
    Map<String, HSN> entityMap = hsnRepository.findByCodeIn(codeVsGSTMap.keySet()).stream()
        .collect(Collectors.toMap(HSN::getCode, Function.identity()));
    List<HSN> newCodes = new ArrayList<>();
    codeVsGSTMap.forEach((code, gstInPercentage) -> {
      newCodes.add(entityMap.computeIfAbsent(code, k -> HSN.builder()
          .code(code)
          .gstInPercentage(gstInPercentage)
          .build()));
      entityMap.computeIfPresent(code, (k, hsn) -> {
        hsn.setGstInPercentage(gstInPercentage);
        hsn.setActive(true);
        return hsn;
      });
    });
    hsnRepository.saveAll(newCodes);
  }

  /**
   * Only active rows count, so an unknown or deactivated code raises ExpenseInvoicingException
   * instead of returning null.
   */
  @Override
  public BigDecimal getGstPercentage(String hsnCode) {
    HSN hsn = hsnRepository.findByCodeAndIsActiveIsTrue(hsnCode);
    if (hsn != null) {
      return hsn.getGstInPercentage();
    }
    throw new ExpenseInvoicingException(String.format("No value found against HSN code[%s]", hsnCode));
  }

  /**
   * This batch query has no active filter, so deactivated codes are included; codes not found are
   * simply absent from the map.
   */
  @Override
  public Map<String, BigDecimal> getGstPercentage(Set<String> hsnCode) {
    return hsnRepository.findByCodeIn(hsnCode).stream()
        .collect(Collectors.toMap(HSN::getCode, HSN::getGstInPercentage));
  }

  /**
   * An inactive or unknown code throws in the single-code lookup before GSTService is reached.
   */
  @Override
  public GstDetailsDTO getGstPercentage(String hsnCode, String stateCode1, String stateCode2) {
    BigDecimal gst = getGstPercentage(hsnCode);
    return gstService.getGstDetails(stateCode1, stateCode2, gst);
  }

  /**
   * Soft delete with no save call: the flag change depends on the loaded entities being managed in
   * this transaction and flushed at commit.
   */
  @Override
  @Transactional
  public void deleteCodes(Set<String> hsnCodes) {
    hsnRepository.findByCodeIn(hsnCodes).forEach(hsn -> {
      hsn.setActive(false);
    });
  }

  /**
   * Matches codes that contain the upper-cased pattern, so "01a" becomes the LIKE argument
   * "%01A%"; blank or null input returns an empty list without a query.
   */
  @Override
  public List<String> searchHSNCodes(String pattern) {
    if (StringUtils.isNotBlank(pattern)) {
      return hsnRepository.findByCodeLike("%" + pattern.toUpperCase() + "%").stream()
          .map(HSN::getCode)
          .collect(Collectors.toList());
    }
    return new ArrayList<>();
  }
}
