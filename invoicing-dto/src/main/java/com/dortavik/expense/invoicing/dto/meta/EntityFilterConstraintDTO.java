/*
 * Pairs a reference to one entity field with a constant string value that constrains it.
 */
package com.dortavik.expense.invoicing.dto.meta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityFilterConstraintDTO {

  private EntityMetaFieldDTO whereField;
  private String constantValue;
}
