/*
 * Lombok data for one status line: its count and amount. The extra constructors accept the status
 * either as a string or as any enum's name(). The status-only form starts at zero count and zero
 * amount; the count-only forms leave the amount null.
 */
package com.dortavik.expense.invoicing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EstimateSummaryDTO {

  private String status;
  private Long count;
  private BigDecimal amount;

  public EstimateSummaryDTO(String status) {
    this(status, 0L, BigDecimal.ZERO);
  }

  public EstimateSummaryDTO(String status, Long count) {
    this(status, count, null);
  }

  public EstimateSummaryDTO(Enum<?> status, Long count) {
    this(status.name(), count, null);
  }

  public EstimateSummaryDTO(Enum<?> status, Long count, BigDecimal amount) {
    this(status.name(), count, amount);
  }
}
