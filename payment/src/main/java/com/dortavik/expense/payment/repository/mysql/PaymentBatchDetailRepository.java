/*
 * Bulk status change for PaymentBatchDetail rows whose scheduled day has arrived.
 */
package com.dortavik.expense.payment.repository.mysql;

import com.dortavik.expense.payment.entity.mysql.PaymentBatchDetail;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PaymentBatchDetailRepository extends JpaRepository<PaymentBatchDetail, Long> {

  /**
   * Runs as one UPDATE without loading entities, so it needs an active transaction and leaves
   * already-loaded instances stale; it returns the number of rows changed. A batch scheduled for
   * day 10 moves once today is 10 or later.
   */
  @Modifying
  @Query("Update PaymentBatchDetail PBD SET " +
      "PBD.paymentStatus = 'READY_FOR_PAYMENT' " +
      "WHERE PBD.scheduledPaymentDay <= :today AND PBD.paymentStatus = :status AND PBD.isActive = '1' ")
  Integer updateStatus(@Param("today") Integer today, @Param("status") PaymentEntityStatus paymentEntityStatus);
}
