/*
 * Requests moving entities, listed by identifier, into a destination batch; the all-args
 * constructor exposes property names so deserializers can bind fields through it.
 */
package com.dortavik.expense.payment.dto;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO used for changing batches (based on identifiers)
 */

@Data
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "destinationBatchId", "entityIdentifiers" })))
@NoArgsConstructor
public class ChangeBatchRequestDTO {
  private String destinationBatchId;

  // Rejects null or empty lists; destinationBatchId carries no constraint.
  @NotEmpty
  private List<String> entityIdentifiers;
}
