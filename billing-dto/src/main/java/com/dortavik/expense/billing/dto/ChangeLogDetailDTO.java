/*
 * Old and new values of one changed field, both held as strings whatever the field's own type.
 */
package com.dortavik.expense.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLogDetailDTO {

  private String fieldName;
  private String fieldOld;
  private String fieldNew;
}
