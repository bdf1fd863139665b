/*
 * Holds one row of an entity: the entity code, the row's own code, and a map of field values keyed
 * by string.
 */
package com.dortavik.expense.invoicing.dto.meta;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityRowDTO {

  private String entityCode;
  private String entityRowCode;
  private Map<String, Object> fieldValues;
}
