/*
 * Keeps a static registry from entity code to the upsert listeners for that code. Listeners add
 * themselves through registerStateService, and callers use getListeners to fetch every listener
 * for a code. The multimap holds duplicates and keeps them in insertion order.
 */
package com.dortavik.expense.invoicing.service.meta.listeners;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public final class EntityRowUpsertListenerDirectory {
  private static final Multimap<String, EntityRowUpsertListenerService> entityVsListenerMap =
      ArrayListMultimap.create();

  public static void registerStateService(
      String entityCode, EntityRowUpsertListenerService entityRowUpsertListenerService) {
    entityVsListenerMap.put(entityCode, entityRowUpsertListenerService);
  }

  public static Collection<EntityRowUpsertListenerService> getListeners(String entityCode) {
    // Guava returns a view here: an unknown code gives an empty collection rather than null, and
    // listeners registered later still appear in it.
    return entityVsListenerMap.get(entityCode);
  }

  private EntityRowUpsertListenerDirectory() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
