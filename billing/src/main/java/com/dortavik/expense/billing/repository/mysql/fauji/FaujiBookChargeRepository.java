/*
 * JPQL queries over the active charges of a book, matched through the faujiBook association's
 * code, with variants that filter on fixed or non-fixed charges or sum their amounts.
 */
package com.dortavik.expense.billing.repository.mysql.fauji;

import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBookCharge;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FaujiBookChargeRepository extends JpaRepository<FaujiBookCharge,Long> {
    /**
     * isActive=1 compares the flag numerically, so inactive charges are excluded from every query
     * here.
     */
    @Query("SELECT faujiBookCharge FROM FaujiBookCharge faujiBookCharge WHERE  faujiBookCharge.faujiBook.code = :bookCode and faujiBookCharge.isActive=1 ")
    List<FaujiBookCharge> findByFaujiBookCode(@Param("bookCode") String bookCode);

    /**
     * In JPQL, SUM over no rows yields null rather than zero, so a book with no matching active
     * charges returns null.
     */
    @Query("SELECT sum(faujiBookCharge.chargeAmount) FROM FaujiBookCharge faujiBookCharge WHERE faujiBookCharge.faujiBook.code = :bookCode and faujiBookCharge.isActive=1 and faujiBookCharge.isFixedCharge=:isFixedCharge")
    BigDecimal getChargeSum(@Param("bookCode") String bookCode, @Param("isFixedCharge") Boolean isFixedCharge);

    /**
     * Returns the individual charge rows behind getChargeSum, using the same book, active and
     * fixed-charge filters.
     */
    @Query("SELECT faujiBookCharge FROM FaujiBookCharge faujiBookCharge WHERE  faujiBookCharge.faujiBook.code = :bookCode and faujiBookCharge.isActive=1 and faujiBookCharge.isFixedCharge=:isFixedCharge")
    List<FaujiBookCharge> findByFaujiBookCodeAndIsFixedCharge(@Param("bookCode") String bookCode, @Param("isFixedCharge") Boolean isFixedCharge);
}
