/*
 * Manages fuel billing terms: lookup by contract code, finding the term for a site whose
 * effective-to-expiry window covers a timestamp, and listing site codes by pump type. It also
 * supports a bulk status update, and the contract codes returned by
 * findContractCodeByExpiryDateBeforeAndStatus are in the list form that markExpire takes.
 */
package com.dortavik.expense.billing.repository.mysql.fuel;

import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FuelBillingTermRepository extends JpaRepository<FuelBillingTerm, Long> {

    /**
     * Null when no term has the code; throws if several share it.
     */
    FuelBillingTerm findByContractCode(String contractCode);

    /**
     * Window bounds are inclusive, so a term with effectiveDate 100 and expiryDate 200 matches
     * timestamps 100 and 200. Overlapping terms for one site and status make this single-result
     * query throw.
     */
    @Query(" SELECT FBT FROM FuelBillingTerm FBT WHERE FBT.siteCode = :siteCode AND FBT.status = :status AND FBT.effectiveDate <= :timestamp AND FBT.expiryDate >= :timestamp ")
    FuelBillingTerm findBySiteCodeAndStatus(@Param("siteCode") String siteCode,
                                            @Param("status") VendorContractStatus status,
                                            @Param("timestamp") Long timestamp);

    /**
     * Same window match, accepting any of the listed statuses.
     */
    @Query(" SELECT FBT FROM FuelBillingTerm FBT WHERE FBT.siteCode = :siteCode AND FBT.status IN :statuses AND FBT.effectiveDate <= :timestamp AND FBT.expiryDate >= :timestamp ")
    FuelBillingTerm findBySiteCodeAndStatusIn(@Param("siteCode") String siteCode,
                                            @Param("statuses") List<VendorContractStatus> statuses,
                                            @Param("timestamp") Long timestamp);

    /**
     * Results are not deduplicated, so a site with several matching terms appears once per term.
     */
    @Query(" SELECT FBT.siteCode FROM FuelBillingTerm FBT WHERE FBT.pumpType = :pumpType AND FBT.status IN :statuses ")
    List<String> findSiteCodesByPumpTypeAndStatusIn(@Param("pumpType" ) String pumpType,
                                               @Param("statuses" ) List<VendorContractStatus> statuses);

    /**
     * Bulk update that returns the affected row count. It bypasses the persistence context,
     * leaving loaded FuelBillingTerm instances stale, and requires an active transaction.
     */
    @Modifying
    @Query(" UPDATE FuelBillingTerm FBT SET FBT.status = :status WHERE FBT.contractCode IN :contractCodes ")
    Integer markExpire(@Param("contractCodes") List<String> code, @Param("status") VendorContractStatus vendorContractStatus);

    /**
     * The comparison is expiryDate <= timestamp, so a term expiring exactly at the timestamp is
     * included.
     */
    @Query(" SELECT FBT.contractCode FROM FuelBillingTerm FBT WHERE FBT.status = :status AND FBT.expiryDate <= :timestamp ")
    List<String> findContractCodeByExpiryDateBeforeAndStatus(@Param("timestamp") Long timestamp, @Param("status") VendorContractStatus status);


}
