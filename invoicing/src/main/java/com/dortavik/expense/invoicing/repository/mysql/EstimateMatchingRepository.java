/*
 * Finds estimate matching records by id, estimate type, entity identifier or invoice number,
 * always filtered on status.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EstimateMatchingRepository extends JpaRepository<EstimateMatching, Long> {

  /**
   * Drops rows in the given status; ids with no row are simply absent from the result.
   */
  List<EstimateMatching> findByIdInAndStatusNot(Set<Long> ids, EstimateMatchingStatus status);

  /**
   * Expects at most one row across the listed statuses; several matches raise an exception.
   */
  EstimateMatching findByEstimateTypeAndEntityIdentifierAndStatusIn(EstimateType estimateType,
      String entityIdentifier,
      List<EstimateMatchingStatus> status);

  List<EstimateMatching> findByEstimateTypeAndEntityIdentifierInAndStatusIn(EstimateType estimateType,
      List<String> entityIdentifiers,
      List<EstimateMatchingStatus> statusList);

  /**
   * Unlike the other finders here, this one also requires the row to be active.
   */
  List<EstimateMatching> findByEstimateTypeAndInvoiceNumberAndStatusInAndIsActiveIsTrue(EstimateType estimateType,
      String invoiceNumber, List<EstimateMatchingStatus> statusList);
}
