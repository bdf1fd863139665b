package com.dortavik.expense.invoicing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Count and amount of the entities in one status (or summary tile such as "TOTAL").
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EstimateSummaryDTO {

  private String status;
  private Long count;
  private BigDecimal amount;

  /** An empty tile, to which summaries are added. */
  public EstimateSummaryDTO(String status) {
    this(status, 0L, BigDecimal.ZERO);
  }

  /** Count-only summary built by queries. */
  public EstimateSummaryDTO(String status, Long count) {
    this(status, count, null);
  }

  /** Count-only summary of a status, built by queries. */
  public EstimateSummaryDTO(Enum<?> status, Long count) {
    this(status.name(), count, null);
  }

  /** Summary of a status, built by queries. */
  public EstimateSummaryDTO(Enum<?> status, Long count, BigDecimal amount) {
    this(status.name(), count, amount);
  }
}
