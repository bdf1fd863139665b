/*
 * Carries one fuel bill's details as a mutable Lombok bean, and pairs human-readable column labels
 * with the bean's property names through the nested enum.
 */
package com.dortavik.expense.billing.dto.fuel;

import com.dortavik.expense.billing.prime.model.FuelBillStatus;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Both constructor annotations sit alongside the builder because, once a no-args constructor is
 * declared, Lombok's builder relies on the explicit all-args constructor.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FuelBillDetailDTO {

  private String billId;
  private String billNumber;
  private String pumpCode;
  private String noteType;
  private FuelBillStatus billStatus;
  private Boolean isSystemApproved;
  private String vehicleNumber;
  /**
   * Rates, quantities and amounts use BigDecimal so that they keep exact decimal values.
   */
  private BigDecimal fuelRate;
  private BigDecimal fuelingQuantity;
  private BigDecimal fuelingAmount;
  private BigDecimal discountedAmount;
  private Long fuelingTimestamp;
  private String billReason;
  private String billComment;
  private String statusUpdatedBy;
  private Long statusChangeTimestamp;
  private Long billUploadTimestamp;
  private String billImageUrl;
  private String siteCode;
  private Long fuelNodeTrackingId;
  private String referenceBillNumber;


  /**
   * The generated constructor takes the label and then the property name, in the order of the two
   * fields below; property names are plain strings that the compiler does not check against the
   * enclosing class.
   */
  @AllArgsConstructor
  @Getter
  public enum FuelBillDetailField {
    SITE_CODE("Site Code", "siteCode"),
    BILL_NUMBER("Bill Number", "billNumber"),
    VEHICLE_NUMBER("Vehicle Number", "vehicleNumber"),
    FUEL_RATE("Fuel Rate (Gross Rate) in (Rs./Lt)", "fuelRate"),
    QUANTITY("Quantity (in Lt)", "fuelingQuantity"),
    FUELING_AMOUNT("Fueling Amount", "fuelingAmount"),
    FUELING_DATE("Fueling Date|Time(dd-MM-YYYY)", "fuelingTimestamp"),
    BILL_UPLOAD_DATE("Bill Upload Date|Time(dd-MM-YYYY)", "billUploadTimestamp"),
    NOTE_TYPE("Note Type(Credit/Debit)", "noteType"),
    REFERENCE_BILL_NUMBER("Reference Bill #", "billNumber"),
    ADJUSTMENT_AMOUNT("Adjustment Amount", "fuelingAmount"),
    DISCOUNTED_AMOUNT("Adjustment Amount", "discountedAmount")
    ;

    private String displayName;
    private String fieldName;
  }
}
