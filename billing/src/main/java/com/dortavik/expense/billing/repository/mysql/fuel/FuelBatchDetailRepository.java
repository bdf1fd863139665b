/*
 * Reads and updates fuel batch records: lookup by name, distinct active batch names matching a
 * LIKE pattern for a pump type, bulk dissolution by id, and filtering ids by status.
 */
package com.dortavik.expense.billing.repository.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.fuel.FuelBatchDetail;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FuelBatchDetailRepository extends JpaRepository<FuelBatchDetail, Long> {

    FuelBatchDetail findByBatchName(String batchName);

    /**
     * The pattern is used verbatim in LIKE, so the caller supplies any wildcards, for example
     * "ABC%" for a prefix match.
     */
    @Query("SELECT DISTINCT (FB.batchName) from FuelBatchDetail FB WHERE FB.batchName like :pattern and FB.pumpType = :pumpType AND FB.isActive = 1")
    List<String> findContractByPattern(@Param("pattern") String pattern, @Param("pumpType") String pumpType);

    /**
     * Bulk JPQL update that returns the affected row count. It bypasses the persistence context,
     * so already loaded entities keep stale values, and it needs an active transaction.
     */
    @Modifying
    @Query(" UPDATE FuelBatchDetail FBD SET FBD.isActive = false, FBD.status = 'DISSOLVED' WHERE FBD.id IN :batchIds ")
    Integer dissolveBatch(@Param("batchIds") List<Long> batchIds);

    /**
     * Returns the subset of the given ids that are active and currently in the given status.
     */
    @Query("SELECT FB.id from FuelBatchDetail FB WHERE FB.id IN :batchIds and FB.status = :status AND FB.isActive = 1")
    List<Long> getBYBatchIdAndStatus(@Param("batchIds") List<Long> batchIds, @Param("status") BookStatus status);

}
