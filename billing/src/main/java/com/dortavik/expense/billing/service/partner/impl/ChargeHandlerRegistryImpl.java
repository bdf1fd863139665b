/*
 * Keeps a two-level lookup from expense type to partner charge type to the ChargeHandler
 * registered for that pair. register adds or replaces a handler, getHandlers returns a copy of one
 * expense type's handlers, and getHandler finds a handler by charge type alone, searching every
 * expense type.
 */
package com.dortavik.expense.billing.service.partner.impl;

import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.service.partner.ChargeHandler;
import com.dortavik.expense.billing.service.partner.ChargeHandlerRegistry;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ChargeHandlerRegistryImpl implements ChargeHandlerRegistry {

  private static final Logger log = LoggerFactory.getLogger(ChargeHandlerRegistryImpl.class);

  /**
   * Static, so every instance and every caller shares this one registry.
   */
  private static final Map<ExpenseType, Map<PartnerChargeType, ChargeHandler>> chargeHandlers = new EnumMap<>(ExpenseType.class);

  @Override
  public void register(ExpenseType expenseType, PartnerChargeType chargeType, ChargeHandler chargeHandler) {
    // Registering the same expense type and charge type twice keeps only the last handler.
    chargeHandlers.computeIfAbsent(expenseType, k -> new EnumMap<>(PartnerChargeType.class))
        .put(chargeType, chargeHandler);
  }

  @Override
  public Set<ChargeHandler> getHandlers(ExpenseType expenseType) {
    return new HashSet<>(chargeHandlers.get(expenseType).values()); // Copy so callers removing handlers do not affect the registry
  }

  @Override
  public ChargeHandler getHandler(PartnerChargeType chargeType) {
    // If several expense types hold this charge type, findAny may pick any of them. If none holds
    // it, the empty map makes the result null.
    return chargeHandlers.values().stream()
        .filter(map -> map.containsKey(chargeType))
        .findAny()
        .orElse(Collections.emptyMap())
        .get(chargeType);
  }
}
