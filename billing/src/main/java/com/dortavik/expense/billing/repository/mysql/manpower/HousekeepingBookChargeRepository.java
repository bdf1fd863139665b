/*
 * Spring Data JPA repository for charge rows that belong to housekeeping books, found through the
 * parent book's code. Every custom query keeps only rows whose isActive equals 1, so deactivated
 * charges never appear in lists or sums.
 */
package com.dortavik.expense.billing.repository.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBookCharge;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface HousekeepingBookChargeRepository extends JpaRepository<HousekeepingBookCharge, Long> {

  @Query(value = "SELECT housekeepingBookCharge FROM HousekeepingBookCharge housekeepingBookCharge "
      + "WHERE  housekeepingBookCharge.housekeepingBook.code = :bookCode and housekeepingBookCharge.isActive=1 ")
  List<HousekeepingBookCharge> findByHousekeepingBookCode(
      @Param(value = "bookCode") String bookCode);

  /**
   * Sums chargeAmount over one book's active charges that have the given fixed-charge flag. JPQL
   * SUM over zero matching rows yields null, not zero, so callers must handle a null BigDecimal.
   */
  @Query(value = "SELECT sum(housekeepingBookCharge.chargeAmount) FROM HousekeepingBookCharge housekeepingBookCharge "
      + "WHERE housekeepingBookCharge.housekeepingBook.code = :bookCode and housekeepingBookCharge.isActive=1 and housekeepingBookCharge.isFixedCharge=:isFixedCharge")
  BigDecimal getChargeSum(@Param(value = "bookCode") String bookCode
      , @Param(value = "isFixedCharge") Boolean isFixedCharge);

  /**
   * Uses the same filter as getChargeSum but returns the entities, so adding their chargeAmount
   * values gives the sum query's result.
   */
  @Query(value = "SELECT housekeepingBookCharge FROM HousekeepingBookCharge housekeepingBookCharge "
      + "WHERE  housekeepingBookCharge.housekeepingBook.code = :bookCode and housekeepingBookCharge.isActive=1 and housekeepingBookCharge.isFixedCharge=:isFixedCharge")
  List<HousekeepingBookCharge> findByHousekeepingBookCodeAndIsFixedCharge(
      @Param(value = "bookCode") String bookCode
      , @Param(value = "isFixedCharge") Boolean isFixedCharge);
}
