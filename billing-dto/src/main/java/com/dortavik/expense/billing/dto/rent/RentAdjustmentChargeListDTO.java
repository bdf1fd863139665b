/*
 * Groups adjustment charges under one rent book code so bean validation checks them together.
 */
package com.dortavik.expense.billing.dto.rent;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RentAdjustmentChargeListDTO {

    /**
     * Validation cascades into each charge, but a null or empty list still passes.
     */
    @Valid
    List<RentBookAdjustmentChargeDTO> adjustmentChargeDTOS;
    @NotNull
    String rentBookCode;
}
