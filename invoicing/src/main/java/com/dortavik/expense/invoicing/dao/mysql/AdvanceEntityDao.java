/*
 * Query contract for AdvanceEntity records filtered by vendor codes, statuses and a date range: a
 * count, one page of entities, and per-status summary counts.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.entity.mysql.payment.AdvanceEntity;
import com.dortavik.expense.invoicing.enums.EstimateStatus;

import java.util.List;

public interface AdvanceEntityDao {
    Long getEntityCount(List<String> vendorCodes, List<EstimateStatus> statuses,
                               Long fromDate,Long toDate);

    /**
     * In the implementation page is 1-based; page 1 is the first page.
     */
    List<AdvanceEntity> getEntity(List<String> vendorCodes, List<EstimateStatus> statuses,
                               Long fromDate,Long toDate,
                               int page,int size);

    List<EstimateSummaryDTO> getSummary(List<String> vendorCodes, List<EstimateStatus> statuses, Long fromDate, Long toDate);

}
