/*
 * Carries an estimate entity's number and type. Lombok supplies the builder, accessors and both
 * constructors, and bean validation checks the two null constraints with their messages.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateEntityType;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EstimateDetailLiteDTO {
  /**
   * Only null fails this check, so an empty string still passes.
   */
  @NotNull(message = "Estimate entity number cannot be empty.")
  private String estimateEntityNumber;

  @NotNull(message = "Estimate entity type cannot be empty.")
  private EstimateEntityType estimateEntityType;
}
