/*
 * Declares the lookup contract for the SSO token, operating units, vendors and feeder vehicles
 * that CacheFactoryImpl serves from Hazelcast.
 */
package com.dortavik.expense.billing.cache;

import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederVehicleDTO;
import com.dortavik.expense.billing.dto.OuDetailDTO;
import com.dortavik.meta.enums.LocationType;

import java.util.Collection;

public interface ICacheFactory {

  String getSsoToken();

  /**
   * Returns the SSO token prefixed for use in an Authorization header.
   */
  String getBearerToken();

  OuDetailDTO getOuDetailsByCode(String ouCode);

  String getOuNameByCode(String ouCode);

  String getStateByOuCode(String ouCode);

  LocationType getLocationTypeByOuCode(String ouCode);

  String getVendorNameByCode(String vendorCode);

  RlhFeederVehicleDTO getRlhFeederVehicle(String vehicleId);

  String getVehicleNameById(String vehicleId);

  Collection<RlhFeederVehicleDTO> getRlhFeederVehicles();
}
