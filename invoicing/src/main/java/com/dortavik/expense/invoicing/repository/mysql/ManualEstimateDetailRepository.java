/*
 * Reads active manual estimate details by estimate number, for a batch of numbers, or by purchase
 * order code and invoice number.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateDetail;
import com.dortavik.expense.invoicing.enums.EstimateStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ManualEstimateDetailRepository extends JpaRepository<ManualEstimateDetail, Long> {

  ManualEstimateDetail findByEstimateNumberAndIsActiveIsTrue(String estimateNumber);

  List<ManualEstimateDetail> findByEstimateNumberInAndIsActiveIsTrue(
      List<String> estimateNumbers);

  /**
   * Joins detail to estimate on estimate number and keeps pairs where both are active, the
   * estimate's actual number equals the given invoice number, its status is in the list, and the
   * detail carries the PO code; an empty list means no such estimate exists.
   */
  @Query(value = "select md from ManualEstimateDetail md, Estimate e where e.estimateNumber = md"
      + ".estimateNumber and e.actualNumber = :actualNumber and e.isActive = true and md"
      + ".isActive = true and md.purchaseOrderCode = :poCode and e.status IN :includedStatus")
  List<ManualEstimateDetail> findExistingApprovedByPOCodeAndInvoiceNumber(
      @Param("poCode") String poCode,
      @Param("actualNumber") String invoiceNumber,
      @Param("includedStatus") List<EstimateStatus> includedStatus
  );
}
