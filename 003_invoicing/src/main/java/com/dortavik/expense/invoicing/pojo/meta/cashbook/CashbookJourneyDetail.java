package com.dortavik.expense.invoicing.pojo.meta.cashbook;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One journey of a cashbook transaction (field "journeyDetails" of a cashbook row); the
 * transaction amount is shared among the journeys by distance.
 */
@Data
@NoArgsConstructor
public class CashbookJourneyDetail {

  private String journeyId;
  private String journeyType;
  private BigDecimal distanceCoveredOnJourney;
}
