/*
 * Finds the most recently updated active component for an item code among approved purchase
 * orders.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrderComponent;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PurchaseOrderComponentRepository extends JpaRepository<PurchaseOrderComponent, Long> {

  /**
   * Native SQL, so it names tables and columns directly; the status filter on the joined order
   * drops components without an order, and limit 1 makes it return null when nothing matches.
   */
  @Query(nativeQuery = true,
         value = "SELECT POC.* from purchase_order_component POC LEFT JOIN purchase_order PO on POC.purchase_order_id = PO.id WHERE POC.is_active=1 AND POC.item_code=?1  AND PO.status in ('APPROVED')  order by POC.updated_timestamp desc limit 1 ")
  PurchaseOrderComponent findLatestByItemCode(String itemCode);
}
