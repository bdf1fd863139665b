/*
 * Lombok data holder pairing an estimate id with a count.
 */
package com.dortavik.expense.invoicing.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EstimateComponentCountDTO {

  private Long estimateId;
  private Long count;
}
