/*
 * Fixed set of section keys for book detail views, each with a display label read through
 * getDisplayName. BookDetailSummaryRowDTO stores the key and a separate label string, so the two
 * can drift apart if set independently.
 */
package com.dortavik.expense.billing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BookDetailSectionHeader {
  /**
   * name() and the label differ in form, for example INVOICE_DETAILS versus "Invoice Details";
   * compare or store the constant, not the label.
   */
  INVOICE_DETAILS("Invoice Details"),
  ESTIMATE_DETAILS("Estimate Details"),
  OU_DETAILS("OU Details"),
  VENDOR_DETAILS("Vendor Details"),
  RENTAL_CHARGES("Rental Charges"),
  FAUJI_CHARGES("Fauji Charges"),
  MANPOWER_CHARGES("Manpower Charges"),
  ADJUSTMENT_CHARGES("Adjustment Charges"),
  CHANGE_LOGS("Change Logs"),
  CONSIGNMENT_DETAILS("Consignment Details"),
  BASE_CHARGES("Base Charges"),
  BASE_EXCEPTIONAL_CHARGES("Base Exceptional Charges"),
  MIDDLE_MILE_CHARGES("Middle Mile Charges"),
  MIDDLE_MILE_EXCEPTIONAL_CHARGES("Middle Mile Exceptional Charges"),
  ODA_CHARGES("ODA Charges"),
  FLOOR_CHARGES("Floor Charges"),
  ADDITIONAL_WEIGHT_CHARGES("Additional Weight Charges"),
  BRANCH_HANDLING_CHARGES("Branch Handling Charges"),
  MINIMUM_GUARANTEE("Minimum Guarantee"),
  HANDLING_CHARGES("Handling Charges"),
  INCENTIVE_CHARGES("Incentive Charges"),
  /**
   * CUSTOM is the only constant whose name does not mirror its label, which reads "Custom
   * Charges".
   */
  CUSTOM("Custom Charges"),
  THC_DETAILS("THC Details"),
  ROUTE_CHARGES("Route Charges"),
  ADHOC_CHARGES("Adhoc Charges"),
  FUEL_SURCHARGE("Fuel Surcharge"),
  ADDITIONAL_CHARGES("Additional Charges"),
  FUELLING_BILL_DETAIL("Fuelling Bill Detail"),
  FUELLING_EVENT_DETAIL("Fuelling Event Detail"),
  PAYMENT_DETAIL("Payment Detail");

  private final String displayName;
}
