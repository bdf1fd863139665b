/*
 * Contract for splitting one cashbook entity row into several derived entity rows, one per
 * journey.
 */
package com.dortavik.expense.invoicing.service.meta;

import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;

import java.util.List;

public interface CashbookJourneyMapperService {

    public List<EntityRowDTO> fanoutCashbookTransaction(EntityRowDTO cashbookRow);
}
