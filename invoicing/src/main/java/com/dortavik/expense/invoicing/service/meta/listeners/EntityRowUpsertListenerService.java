/*
 * Callback contract for reacting to an upserted entity row.
 */
package com.dortavik.expense.invoicing.service.meta.listeners;

import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;

public interface EntityRowUpsertListenerService {

  void handleUpdate(EntityRowDTO entityRowDTO);
}
