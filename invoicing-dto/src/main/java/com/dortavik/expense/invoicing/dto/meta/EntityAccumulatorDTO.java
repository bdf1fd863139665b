/*
 * Top-level accumulator definition with a required non-blank code, a non-empty duration list,
 * accumulated fields and join constraints.
 */
package com.dortavik.expense.invoicing.dto.meta;

import com.dortavik.expense.billing.enums.Duration;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class EntityAccumulatorDTO {

  @NotBlank
  private String code;

  /**
   * fixedDelay and cron carry no constraints, so validation accepts either, both or neither being
   * null.
   */
  private Long fixedDelay;

  private String cron;

  private Long id;

  @NotEmpty
  private List<Duration> duration;

  @NotEmpty
  private List<AccumulatedFieldDTO> accumulatedFieldDTOS;

  @NotEmpty
  private List<JoinConstraintDTO> joinConstraintDTOs;

}
