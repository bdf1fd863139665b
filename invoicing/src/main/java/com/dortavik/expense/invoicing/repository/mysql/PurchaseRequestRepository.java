/*
 * Finds purchase requests by code, or the active ones in a given status.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PurchaseRequestRepository extends JpaRepository<PurchaseRequest, Long> {

  /**
   * Unlike the status finder, this does not filter on the active flag.
   */
  PurchaseRequest findByCode(String code);

  List<PurchaseRequest> findByStatusAndIsActiveIsTrue(PurchaseRequestStatus status);

}
