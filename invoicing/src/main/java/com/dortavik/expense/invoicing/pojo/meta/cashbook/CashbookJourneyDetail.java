/*
 * Plain data holder for one journey: its id, type and distance covered, with accessors from
 * Lombok.
 */
package com.dortavik.expense.invoicing.pojo.meta.cashbook;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CashbookJourneyDetail {

  private String journeyId;
  private String journeyType;
  private BigDecimal distanceCoveredOnJourney;
}
