/*
 * Counts and pages Rfq records filtered by entity, branch, vendor and user ids plus status and
 * vendor lists.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.invoicing.entity.mysql.rfq.Rfq;

import java.util.List;

public interface RfqDao {

	Long getCount(Long entityId, Long branchId, Long vendorId, Long userId, List<String> statuses, List<String> vendors);

	List<Rfq> getFilters(Long entityId, Long branchId, Long vendorId, Long userId, List<String> statuses, List<String> vendors, Integer page, Integer size);

}
