/*
 * Reads active rent book charges by book ids, or by book code split into fixed and non-fixed
 * charges, either summed or as rows.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.RentBookCharge;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RentBookChargeRepository extends JpaRepository<RentBookCharge, Long> {

  List<RentBookCharge> findByRentBookIdInAndIsActiveIsTrue(List<Long> rentBookIds);

  /**
   * The JPQL joins each charge to its book by code. SQL SUM yields null rather than zero when no
   * active charge of that kind exists, so callers must handle null.
   */
  @Query(
      "SELECT sum(rentBookCharge.chargeAmount) FROM RentBookCharge rentBookCharge WHERE rentBookCharge"
          + ".rentBook.code = :bookCode and rentBookCharge.isActive=1 and rentBookCharge"
          + ".isFixedCharge=:isFixedCharge")
  BigDecimal getChargeSum(@Param(value = "bookCode") String bookCode,
      @Param(value = "isFixedCharge") Boolean isFixedCharge);

  @Query(
      "SELECT rentBookCharge FROM RentBookCharge rentBookCharge WHERE rentBookCharge"
          + ".rentBook.code = :bookCode and rentBookCharge.isActive=1 and rentBookCharge"
          + ".isFixedCharge=:isFixedCharge")
  List<RentBookCharge> findByRentBookCodeAndIsFixedChargeIs(@Param(value = "bookCode") String
      rentBookCode, @Param(value = "isFixedCharge") Boolean fixedCharge);
}
