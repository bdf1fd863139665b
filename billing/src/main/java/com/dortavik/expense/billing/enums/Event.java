/*
 * Names four event kinds: vendor contract update, consignment charge update, fuel bill and
 * fuelling.
 */
package com.dortavik.expense.billing.enums;

public enum Event {
  VENDOR_CONTRACT_UPDATE,
  CONSIGNMENT_CHARGE_UPDATE,
  FUEL_BILL_EVENT,
  FUELLING_EVENT
}
