/*
 * Keeps a mapping from market vendor names to compass vendor codes in one repository. A lookup
 * registers an unknown name on first use, and a separate tag call sets the code for an existing
 * name. The tag call refuses to overwrite a code that is already set to a different value.
 */
package com.dortavik.expense.billing.service.rlhfeeder.impl;

import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhVendorTagRequestDTO;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhMarketVendor;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.rlhfeeder.RlhMarketVendorRepository;
import com.dortavik.expense.billing.service.rlhfeeder.RlhMarketVendorService;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Constructor injection fills the single final repository field.
 */
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class RlhMarketVendorServiceImpl implements RlhMarketVendorService {

  private final RlhMarketVendorRepository rlhMarketVendorRepository;

  @Override
  public Optional<String> registerMarketVendorOrFetchCompassVendorCode(String marketVendorName) {
    Optional<RlhMarketVendor> rlhMarketVendor = rlhMarketVendorRepository
        .findByMarketVendorName(marketVendorName);
    if (!rlhMarketVendor.isPresent()) {
      RlhMarketVendor rlhMarketVendorNew = new RlhMarketVendor();
      rlhMarketVendorNew.setMarketVendorName(marketVendorName);
      rlhMarketVendor = Optional.of(rlhMarketVendorRepository.save(rlhMarketVendorNew));
    }
    return rlhMarketVendor.map(RlhMarketVendor::getVendorCode);
  }

  @Override
  public List<String> fetchMarketVendorNames() {
    return rlhMarketVendorRepository.findMarketVendorNames();
  }

  /**
   * An unknown market vendor name is silently ignored. If the stored code is empty or equal to the
   * requested code, the code is set and saved. For example, a vendor tagged "V1" accepts "V1"
   * again but rejects "V2" with ExpenseBillingException.
   */
  @Override
  public void tagVendorCodeToMarketVendor(RlhVendorTagRequestDTO vendorTagRequestDTO) {
    Optional<RlhMarketVendor> rlhMarketVendor = rlhMarketVendorRepository
        .findByMarketVendorName(vendorTagRequestDTO.getMarketVendorName());
    rlhMarketVendor.ifPresent(marketVendor -> {
      if (StringUtils.isNotEmpty(marketVendor.getVendorCode()) &&
          !marketVendor.getVendorCode().equals(vendorTagRequestDTO.getCompassVendorCode())) {
        throw new ExpenseBillingException("Market Vendor %s is already tagged to vendor %s "
            , marketVendor.getMarketVendorName(), marketVendor.getVendorCode());
      }
      marketVendor.setVendorCode(vendorTagRequestDTO.getCompassVendorCode());
      rlhMarketVendorRepository.save(marketVendor);
    });
  }
}
