package com.dortavik.expense.invoicing.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of active components of an estimate or note.
 */
@Data
@NoArgsConstructor
public class EstimateComponentCountDTO {

  private Long estimateId;
  private Long count;
}
