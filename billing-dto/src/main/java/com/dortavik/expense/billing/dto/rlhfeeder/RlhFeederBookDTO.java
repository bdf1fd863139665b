/*
 * Groups a book's codes, status and type enums with nested vendor, address, trip and charge DTOs
 * in one mutable bean, with accessors and equality from Lombok @Data.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederSpotStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;

import lombok.Data;

@Data
public class RlhFeederBookDTO {

  private String code;

  private String contractCode;

  private BookStatus status;

  private RlhFeederVendorType vendorType;

  private RlhFeederBookType bookType;

  /**
   * Kept apart from the spot status inside adHocChargeDTO; nothing here keeps the two in step.
   */
  private RlhFeederSpotStatus spotStatus;

  private RlhFeederVendorDTO vendorDTO;

  private BillingAddressDetailDTO addressDetailDTO;

  private RlhFeederTripDTO tripDTO;

  private RlhFeederRouteChargeDTO routeChargeDTO;

  private RlhFeederAdHocChargeDTO adHocChargeDTO;

  private RlhFeederAdditionalChargeDTO additionalCharges;

  /**
   * Uses the same type as additionalCharges, so only the field name marks these entries as
   * deductions.
   */
  private RlhFeederAdditionalChargeDTO deductions;

}
