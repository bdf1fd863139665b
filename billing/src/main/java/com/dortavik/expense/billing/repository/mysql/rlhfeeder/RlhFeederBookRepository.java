/*
 * Looks up active RlhFeederBook rows by code, trip id or market vendor name, and lists the
 * distinct market vendor names found on active books.
 */
package com.dortavik.expense.billing.repository.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBook;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RlhFeederBookRepository extends JpaRepository<RlhFeederBook, Long> {

  RlhFeederBook findByCodeAndIsActiveIsTrue(String code);

  List<RlhFeederBook> findByMarketVendorNameAndIsActiveIsTrue(String marketVendorName);

  /**
   * Skips null names and inactive books, and distinct keeps each name once.
   */
  @Query("select distinct(RFB.marketVendorName) from RlhFeederBook RFB "
      + "where RFB.marketVendorName is not null and RFB.isActive = 1")
  List<String> getMarketVendorNames();

  List<RlhFeederBook> findByCodeInAndStatusAndIsActiveIsTrue(List<String> codes, BookStatus status);

  List<RlhFeederBook> findByCodeInAndIsActiveIsTrue(List<String> codes);

  Optional<RlhFeederBook> findByTripIdAndIsActiveIsTrue(Long tripId);

  /**
   * Returns an empty Optional when the trip has no active book or its status equals the excluded
   * one; several matches make Spring Data throw.
   */
  Optional<RlhFeederBook> findByTripIdAndIsActiveIsTrueAndStatusNot(Long tripId, BookStatus status);
}
