/*
 * Pairs a mapped entity meta field with a non-empty list of filter constraints; @Valid cascades
 * validation into the field but not into the constraints.
 */
package com.dortavik.expense.invoicing.dto.meta;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class AccumulatorMappedFieldDTO {

  @NotNull
  @Valid
  private EntityMetaFieldDTO mappedField;

  @NotEmpty
  private List<EntityFilterConstraintDTO> filterConstraintDTO;

}
