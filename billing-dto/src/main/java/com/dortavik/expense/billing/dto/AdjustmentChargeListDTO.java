/*
 * Carries a book code with its adjustment charges, checked by Bean Validation on Lombok-generated
 * accessors.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.expense.billing.dto.rent.BookAdjustmentChargeDTO;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * dto holding a list of adjustment charges for a book
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdjustmentChargeListDTO {

  @Valid
  List<BookAdjustmentChargeDTO> adjustmentChargeDTOS;

  /**
   * Only non-null is checked; an empty string passes.
   */
  @NotNull
  String bookCode;
}
