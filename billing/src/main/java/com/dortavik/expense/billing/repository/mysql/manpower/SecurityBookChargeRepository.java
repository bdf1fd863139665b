/*
 * Spring Data JPA repository for charge rows that belong to security books, found by the parent
 * book's code. Each custom query requires isActive equal to 1, so deactivated charges are left out
 * of both lists and sums.
 */
package com.dortavik.expense.billing.repository.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBookCharge;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SecurityBookChargeRepository extends JpaRepository<SecurityBookCharge, Long> {

  @Query(value = "SELECT securityBookCharge FROM SecurityBookCharge securityBookCharge "
      + "WHERE  securityBookCharge.securityBook.code = :bookCode and securityBookCharge.isActive=1 ")
  List<SecurityBookCharge> findBySecurityBookCode(
      @Param(value = "bookCode") String bookCode);

  /**
   * Adds up chargeAmount of one book's active charges that have the given fixed-charge flag. When
   * nothing matches, JPQL SUM returns null rather than zero.
   */
  @Query(value = "SELECT sum(securityBookCharge.chargeAmount) FROM SecurityBookCharge securityBookCharge "
      + "WHERE securityBookCharge.securityBook.code = :bookCode and securityBookCharge.isActive=1 and securityBookCharge.isFixedCharge=:isFixedCharge")
  BigDecimal getChargeSum(@Param(value = "bookCode") String bookCode
      , @Param(value = "isFixedCharge") Boolean isFixedCharge);

  /**
   * Returns the same rows that getChargeSum totals, for callers that need each charge rather than
   * only the amount.
   */
  @Query(value = "SELECT securityBookCharge FROM SecurityBookCharge securityBookCharge "
      + "WHERE  securityBookCharge.securityBook.code = :bookCode and securityBookCharge.isActive=1 and securityBookCharge.isFixedCharge=:isFixedCharge")
  List<SecurityBookCharge> findBySecurityBookCodeAndIsFixedCharge(
      @Param(value = "bookCode") String bookCode
      , @Param(value = "isFixedCharge") Boolean isFixedCharge);
}
