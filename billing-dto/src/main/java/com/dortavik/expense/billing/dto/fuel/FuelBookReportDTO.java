/*
 * Holds one row of a fuel bill report as a Lombok data object. The constructor fills the bill,
 * vendor code, site, pricing, payment and timestamp fields. The nine fields it leaves out stay
 * null until their generated setters are called. Money and quantity values use BigDecimal, and
 * timestamps and dates are nullable Long values.
 */
package com.dortavik.expense.billing.dto.fuel;

import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.prime.model.UpcomingBillingStatus;
import lombok.Data;

import java.math.BigDecimal;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields. Because an
 * explicit constructor is declared, that constructor is the only one the class has.
 */
@Data
public class FuelBookReportDTO {

    private String billId;
    private String vendorCode;
    /**
     * Not a constructor parameter, so it is null after construction until setVendorName is called.
     */
    private String vendorName;
    private String siteCode;
    private String pumpType;
    private String batchName;
    private Long fuelNodeTrackingId;
    private String billNumber;
    private FuelBillStatus billStatus;
    private Long fuelingTimestamp;
    private BigDecimal fuelingAmount;
    private BookStatus paymentStatus;
    private Long paymentDate;
    private Long dueDate;
    /**
     * Left null by the constructor, unlike paymentStatus and dueDate, so it must be set
     * separately.
     */
    private DueStatus dueStatus;
    private BigDecimal fuelRate;
    private BigDecimal fuelingQuantity;
    private BigDecimal discountedAmount;
    private Long statusChangeTimestamp;
    private Long billUploadTimestamp;
    /**
     * This field and the five fields below it are not constructor parameters and start as null.
     */
    private BigDecimal sensorDetectedQuantity;
    private Long completionTimestamp;
    private Long journeyId;
    private UpcomingBillingStatus fuelingStatus;
    private BigDecimal recommendedFuelQuantity;
    private BigDecimal recommendedSoltronQuantity;
    private BigDecimal fuelDetectedPilotQuantity;
    private String noteType;

    /**
     * Arguments are positional and do not follow field order: paymentDate comes straight after
     * paymentStatus and before dueDate, and noteType is last. Callers must match this sequence
     * exactly.
     */
    public FuelBookReportDTO(String billId, String vendorCode, String siteCode,
                             String pumpType, String batchName, Long fuelNodeTrackingId,String billNumber, FuelBillStatus billStatus,
                             Long fuelingTimestamp, BigDecimal fuelingAmount, BookStatus paymentStatus, Long paymentDate,
                             Long dueDate, BigDecimal fuelRate, BigDecimal fuelingQuantity, BigDecimal discountedAmount,
                             Long statusChangeTimestamp, Long billUploadTimestamp,String noteType) {
        this.billId = billId;
        this.vendorCode = vendorCode;
        this.siteCode = siteCode;
        this.pumpType = pumpType;
        this.batchName = batchName;
        this.fuelNodeTrackingId = fuelNodeTrackingId;
        this.billNumber=billNumber;
        this.billStatus = billStatus;
        this.fuelingTimestamp = fuelingTimestamp;
        this.fuelingAmount = fuelingAmount;
        this.paymentStatus = paymentStatus;
        this.dueDate = dueDate;
        this.fuelRate = fuelRate;
        this.fuelingQuantity = fuelingQuantity;
        this.discountedAmount = discountedAmount;
        this.statusChangeTimestamp = statusChangeTimestamp;
        this.billUploadTimestamp = billUploadTimestamp;
        this.paymentDate = paymentDate;
        this.noteType=noteType;
    }
}
