/*
 * Reacts to upserted rows of two report entity codes. It fans each incoming row out through the
 * cashbook journey mapper and upserts the resulting rows via the helper service. After Spring
 * builds the bean, init registers it in the static listener directory, so the directory only
 * reaches it once the context has created it. handleUpdate runs inside a transaction.
 */
package com.dortavik.expense.invoicing.service.meta.listeners.impl;

import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.service.meta.CashbookJourneyMapperService;
import com.dortavik.expense.invoicing.service.meta.EntityRowHelperService;
import com.dortavik.expense.invoicing.service.meta.listeners.EntityRowUpsertListenerDirectory;
import com.dortavik.expense.invoicing.service.meta.listeners.EntityRowUpsertListenerService;

import javax.annotation.PostConstruct;
import javax.transaction.Transactional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__({@Autowired}))
public class CashbookUpsertEventListener implements EntityRowUpsertListenerService {
  private static final Logger log = LoggerFactory.getLogger(CashbookUpsertEventListener.class);

  private final CashbookJourneyMapperService cashbookJourneyMapperService;
  private final EntityRowHelperService entityRowHelperService;

  @PostConstruct
  private void init() {
    // The same instance is registered under both codes, so rows of either code take the identical
    // fan-out path.
    EntityRowUpsertListenerDirectory.registerStateService("PRIME_CASHBOOK_REPORT", this);
    EntityRowUpsertListenerDirectory.registerStateService("PRIME_CASHLESS_REPORT", this);
  }

  @Override
  @Transactional
  public void handleUpdate(EntityRowDTO entityRowDTO) {
    try {
      entityRowHelperService.upsertEntityRows(
          cashbookJourneyMapperService.fanoutCashbookTransaction(entityRowDTO));
    } catch (Exception e) {
      // Exceptions from mapping or upserting are logged with the offending row and not rethrown,
      // so callers see a normal return.
      log.error("Failed to map data {}", entityRowDTO, e);
    }
  }
}
