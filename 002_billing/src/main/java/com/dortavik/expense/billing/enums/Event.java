package com.dortavik.expense.billing.enums;

/**
 * payload types of the events consumed from other services
 */
public enum Event {
  VENDOR_CONTRACT_UPDATE,
  CONSIGNMENT_CHARGE_UPDATE,
  FUEL_BILL_EVENT,
  FUELLING_EVENT
}
