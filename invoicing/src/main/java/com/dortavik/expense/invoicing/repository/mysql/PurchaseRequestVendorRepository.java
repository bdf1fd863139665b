/*
 * Provides inherited JPA CRUD for purchase request vendor rows keyed by Long id, with no custom
 * finders.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestVendor;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PurchaseRequestVendorRepository extends JpaRepository<PurchaseRequestVendor, Long> {

}
