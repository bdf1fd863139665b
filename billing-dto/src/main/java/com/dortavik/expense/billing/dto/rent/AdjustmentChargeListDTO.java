/*
 * Carries a batch of adjustment charges for one book code; validating it also validates each
 * charge in the list.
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
@NoArgsConstructor
@AllArgsConstructor
public class AdjustmentChargeListDTO {

  @Valid
  List<BookAdjustmentChargeDTO> adjustmentChargeDTOS;
  @NotNull
  String bookCode;
}
