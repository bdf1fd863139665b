/*
 * Looks up active purchase orders: one by code, null if absent and an exception if duplicated, or
 * all in a given status.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PurchaseOrderRepository extends JpaRepository<PurchaseOrder, Long> {

  PurchaseOrder findByCodeAndIsActiveIsTrue(String code);

  List<PurchaseOrder> findByStatusAndIsActiveIsTrue(PurchaseOrderStatus status);
}
