/*
 * Defines paged listing, counting and status summaries of payment batches under a shared filter,
 * plus paged access to the scheduled entity rows of one batch.
 */
package com.dortavik.expense.payment.dao.mysql;

import com.dortavik.expense.payment.dto.BatchEntityDetailDTO;
import com.dortavik.expense.payment.dto.BatchFilterRequestDTO;
import com.dortavik.expense.payment.dto.BatchSummaryDTO;
import com.dortavik.expense.payment.entity.mysql.PaymentBatch;

import java.util.List;

public interface PaymentBatchDao {

  Long getPaymentBatchCount(BatchFilterRequestDTO filter);

  /**
   * Pages are 1-based, and size is the page length.
   */
  List<PaymentBatch> getPaymentBatchList(BatchFilterRequestDTO filter, int page, int size);

  Long getPaymentBatchEntityCount(String batchIdentifier);

  List<BatchEntityDetailDTO> getPaymentBatchEntityList(String batchIdentifier, int page, int size);

  List<BatchSummaryDTO> getPaymentBatchSummary(BatchFilterRequestDTO filter);
}
