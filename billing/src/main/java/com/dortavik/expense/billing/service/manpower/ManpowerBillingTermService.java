/*
 * Declares the billing-term lifecycle for manpower contracts: create or refresh a term from
 * contract data, deactivate it, and page through the terms active on a given date id for one
 * expense type.
 */
package com.dortavik.expense.billing.service.manpower;

import com.dortavik.compass.vendorcontractapi.dto.manpower.ManpowerContractDTO;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingTerm;
import com.dortavik.vms.enums.ExpenseType;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ManpowerBillingTermService {

  ManpowerBillingTerm updateBillingTerm(ManpowerContractDTO manpowerContractDTO);

  ManpowerBillingTerm discardBillingTerm(ManpowerContractDTO manpowerContractDTO);

  Page<ManpowerBillingTerm> getActiveBillingTerm(
      Integer date, ExpenseType expenseType, Pageable page);
}
