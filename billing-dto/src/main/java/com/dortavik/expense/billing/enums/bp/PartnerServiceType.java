/*
 * Maps each partner service type to the ServiceRequestType constant of the same name, read with
 * getServiceRequestType.
 */
package com.dortavik.expense.billing.enums.bp;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PartnerServiceType {
  PICKUP(ServiceRequestType.PICKUP),
  DELIVERY(ServiceRequestType.DELIVERY);

  private final ServiceRequestType serviceRequestType;
}
