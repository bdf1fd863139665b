/*
 * Pairs an entity meta field with its parent accumulator; validation requires both and, through
 * @Valid, also checks each one's own constraints.
 */
package com.dortavik.expense.invoicing.dto.meta;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class AccumulatedFieldDTO {


  @NotNull
  @Valid
  private EntityMetaFieldDTO accumulatedFieldId;

  @NotNull
  @Valid
  private AccumulatorDTO parentAccumulatorDTO;

}
