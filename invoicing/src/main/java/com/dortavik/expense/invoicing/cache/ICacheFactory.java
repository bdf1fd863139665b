/*
 * Declares a cache-backed lookup service. It covers refresh operations, token accessors, a
 * Hazelcast topic and lookups of expense type, nature, address, line of business and
 * state-location relations by code.
 */
package com.dortavik.expense.invoicing.cache;

import com.hazelcast.core.ITopic;
import com.dortavik.compass.vendorcontractapi.dto.VendorLocationDTO;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.vms.enums.ExpenseNature;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

public interface ICacheFactory {

  void refreshCache();

  String getSsoToken();

  String getBearerToken();

  /**
   * Publishers and subscribers share this distributed topic, and each message is an immutable pair
   * of strings.
   */
  ITopic<ImmutablePair<String, String>> getEstimateMatchingTopic();

  void refreshLocations();

  void getExpenses();

  Set<String> getInvalidLocationCodes(LineOfBusiness lineOfBusiness, Set<String> locationCodes);

  ExpenseType getExpenseType(String transRef);

  ExpenseNature getExpenseNature(String vendorCode);

  String getAddressByCode(String code);

  LineOfBusiness getLobByCode(String code);

  String getStateByLocation(LineOfBusiness expenseType, String locationCode);

  List<VendorLocationDTO> getLocationByState(LineOfBusiness expenseType, String stateCode);
}
