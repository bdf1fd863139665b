/*
 * Lookups of PaymentBatch rows by identifier, or by vendor account, scheduled day, status set and
 * a maximum amount read through the batch's PaymentBatchDetail.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.entity.mysql.PaymentBatch;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PaymentBatchRepository extends JpaRepository<PaymentBatch, Long> {

  PaymentBatch findByIdentifier(String identifier);

  Collection<PaymentBatch> findByIdentifierIn(Collection<String> identifiers);

  /**
   * Returns the first matching batch or null; the amount bound is inclusive, so a batch of exactly
   * maxAmount qualifies.
   */
  PaymentBatch findFirst1ByPaymentBatchDetail_VendorAccountIdentifierAndPaymentBatchDetail_ScheduledPaymentDayAndPaymentBatchDetail_PaymentStatusInAndAmountLessThanEqual(
          String vendorAccountIdentifier, Integer nextPaymentDay, List<PaymentEntityStatus> paymentEntityStatuses, BigDecimal maxAmount);

  /**
   * Same criteria as the method above, but every match is returned.
   */
  List<PaymentBatch> findByPaymentBatchDetail_VendorAccountIdentifierAndPaymentBatchDetail_ScheduledPaymentDayAndPaymentBatchDetail_PaymentStatusInAndAmountLessThanEqual(
          String vendorAccountIdentifier, Integer nextPaymentDay, List<PaymentEntityStatus> paymentEntityStatuses, BigDecimal maxAmount);
}
