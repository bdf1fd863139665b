/*
 * Declares a registry that files each ChargeHandler under an ExpenseType and a PartnerChargeType.
 * It returns a set per expense type, or one handler per charge type.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Set;

public interface ChargeHandlerRegistry {

  void register(ExpenseType expenseType, PartnerChargeType chargeType, ChargeHandler handler);

  Set<ChargeHandler> getHandlers(ExpenseType expenseType);

  ChargeHandler getHandler(PartnerChargeType partnerChargeType);
}
