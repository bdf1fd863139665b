/*
 * Declares lookups of ChargeAggregationTask records from a PartnerBillingTerm plus either an
 * Integer duration id or a RunSheet, a dirty-marking call on the term and RunSheet pair, and
 * retrieval by dirty state or by id.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.expense.billing.entity.mysql.ChargeAggregationTask;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;

import java.util.List;

public interface ChargeAggregationTaskService {

	ChargeAggregationTask getOrCreate(PartnerBillingTerm partnerBillingTerm, Integer durationId);

	ChargeAggregationTask getOrCreate(PartnerBillingTerm partnerBillingTerm, RunSheet runSheet);

	void markTaskDirtyIfExists(PartnerBillingTerm partnerBillingTerm, RunSheet runSheet);

	List<ChargeAggregationTask> getDirtyTaskIds();

	ChargeAggregationTask getById(Long id);
}
