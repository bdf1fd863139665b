/*
 * Contract for acting on a single incoming change log.
 */
package com.dortavik.expense.invoicing.service.notes;

import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;

public interface EstimateChangeLogEventService {

  void handleChangeLogs(ChangeLogLiteDTO changeLogLiteDTO);
}
