/*
 * Describes one entity type: its id and code, the code of its date field, whether unknown
 * properties are ignored, and its list of fields.
 */
package com.dortavik.expense.invoicing.dto.meta;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityMetaDTO {

  private Long entityId;
  private String entityCode;
  private String dateFieldCode;
  private Boolean ignoreUnknownProperties;
  private List<EntityFieldDTO> fields;
}
