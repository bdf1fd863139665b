/*
 * Declares how a market vendor name is registered or resolved to a Compass vendor code, listed,
 * and tagged to a vendor code.
 */
package com.dortavik.expense.billing.service.rlhfeeder;

import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhVendorTagRequestDTO;

import java.util.List;
import java.util.Optional;

public interface RlhMarketVendorService {

  Optional<String> registerMarketVendorOrFetchCompassVendorCode(String marketVendor);

  List<String> fetchMarketVendorNames();

  void tagVendorCodeToMarketVendor(RlhVendorTagRequestDTO requestDto);
}
