/*
 * Looks up a market vendor by exact name and lists every stored vendor name.
 */
package com.dortavik.expense.billing.repository.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhMarketVendor;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RlhMarketVendorRepository extends JpaRepository<RlhMarketVendor, Long> {

  Optional<RlhMarketVendor> findByMarketVendorName (String marketVendorName);

  /**
   * Applies no distinct or active filter, unlike the feeder book name query.
   */
  @Query("select marketVendorName from RlhMarketVendor")
  List<String> findMarketVendorNames();
}
