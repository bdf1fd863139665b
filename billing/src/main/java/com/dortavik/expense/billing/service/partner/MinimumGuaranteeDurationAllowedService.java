/*
 * Declares a check and a setter, both scoped by vendor contract code, service code and
 * ExpenseType. The check takes two Long ids, the setter a Duration and duration id.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.vms.enums.ExpenseType;

public interface MinimumGuaranteeDurationAllowedService {

	boolean checkAllowed(Long billingPartnerId, Long id, String vendorContractCode, String serviceCode,
						 ExpenseType expenseType);

	void setAllowed(Duration duration, Integer durationId, String vendorContractCode, String serviceCode,
					ExpenseType expenseType);
}
