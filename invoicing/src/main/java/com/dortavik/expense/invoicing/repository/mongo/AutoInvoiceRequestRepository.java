/*
 * Stores auto-invoice requests in MongoDB under a string id, found either by vendor, expense type
 * and trigger timestamp, or as a batch still due for retry.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.AutoInvoiceRequest;
import com.dortavik.expense.invoicing.enums.AutoInvoiceRequestStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AutoInvoiceRequestRepository extends MongoRepository<AutoInvoiceRequest, String> {

  AutoInvoiceRequest findByVendorCodeAndExpenseTypeAndTriggerTimestamp(
      String vendorCode, ExpenseType expenseType, Long triggerTimeStamp);

  /**
   * Returns requests whose status is any listed one and whose retry count is strictly below the
   * limit; with limit 3, counts 0, 1 and 2 qualify.
   */
  List<AutoInvoiceRequest> findByStatusIsInAndRetryCountLessThan(
      List<AutoInvoiceRequestStatus> statuses, int retryCountLimit);
}
