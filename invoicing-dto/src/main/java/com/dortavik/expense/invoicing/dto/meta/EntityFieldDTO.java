/*
 * Carries the description of one field in entity metadata: its code, display name and value type,
 * its column position, and whether it is hierarchical. Lombok adds accessors and a builder.
 */
package com.dortavik.expense.invoicing.dto.meta;

import com.dortavik.expense.invoicing.enums.FieldType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityFieldDTO {

  private Long fieldId;
  private String fieldCode;
  private String displayName;
  private FieldType fieldType;
  private Integer columnIndex;
  private Boolean isHierarchical;
}
