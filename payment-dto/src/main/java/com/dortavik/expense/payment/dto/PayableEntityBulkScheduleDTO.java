/*
 * Summarizes a bulk schedule: entity count, knocked-off and payable totals, plus per-vendor
 * knocked-off amounts; instances come from the Lombok builder.
 */
package com.dortavik.expense.payment.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PayableEntityBulkScheduleDTO {
    List<VendorKnockOfData> vendorKnockOfData;
    private Long entityCount;
    private BigDecimal knockedOfAmount;
    private BigDecimal payableAmount;

    @Data
    public static class VendorKnockOfData {
        private String vendorCode;
        private BigDecimal knockedOfAmount;
    }
}
