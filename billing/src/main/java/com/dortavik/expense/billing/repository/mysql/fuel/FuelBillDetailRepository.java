/*
 * Queries fuel bills by site or contract within an inclusive upload-timestamp window, by code
 * filtered on the linked payment detail's status, and by batch. It also finds an existing bill by
 * its identifying fields, and offers projections that return batch ids, bill codes or a note type.
 */
package com.dortavik.expense.billing.repository.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillDetail;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FuelBillDetailRepository extends JpaRepository<FuelBillDetail, Long> {

    /**
     * Both bounds are inclusive; fromDate and toDate must use the same scale as
     * billUploadTimestamp.
     */
    @Query(" SELECT FBD FROM FuelBillDetail FBD WHERE FBD.siteCode = :siteCode AND FBD.billUploadTimestamp >= :fromDate AND FBD.billUploadTimestamp <= :toDate ")
    List<FuelBillDetail> getBySiteCodeAndEffectiveDate(@Param("siteCode") String siteCode,
                                                       @Param("fromDate") Long fromDate,
                                                       @Param("toDate") Long toDate);

    /**
     * The contract code comes from the linked fuelBillingTerm, not from a column on the bill
     * itself.
     */
    @Query(" SELECT FBD FROM FuelBillDetail FBD WHERE FBD.fuelBillingTerm.contractCode = :contractCode " +
            "AND FBD.billUploadTimestamp >= :fromDate " +
            " AND FBD.billUploadTimestamp <= :toDate")
    List<FuelBillDetail> getByContractCodeAndEffectiveDate(@Param("contractCode") String contractCode,
                                                           @Param("fromDate") Long fromDate,
                                                           @Param("toDate") Long toDate);

    /**
     * Null when no bill has the code; throws if several bills share it.
     */
    FuelBillDetail findByCode(String code);

    /**
     * The path through fuelPaymentDetail forms an inner join, so bills without a payment detail
     * never match.
     */
    @Query(" SELECT FBD FROM FuelBillDetail FBD WHERE FBD.code IN :codes AND FBD.fuelPaymentDetail.paymentStatus IN :status ")
    List<FuelBillDetail> getByCodeAndStatusIn(@Param("codes") List<String> codes, @Param("status") List<BookStatus> paymentStatuses);

    /**
     * Counts the same rows that getByCodeAndStatusIn returns, using identical filters.
     */
    @Query(" SELECT COUNT(FBD) FROM FuelBillDetail FBD WHERE FBD.code IN :codes AND FBD.fuelPaymentDetail.paymentStatus IN :status ")
    Integer getCountByCodeInAndStatusIn(@Param("codes") List<String> codes, @Param("status") List<BookStatus> paymentStatuses);

    /**
     * Returns the distinct ids of batches that hold at least one bill whose billing term's site is
     * in siteCodes.
     */
    @Query(" SELECT DISTINCT FBC.id FROM FuelBillDetail FBD JOIN FETCH FuelBatchDetail FBC ON FBC = FBD.fuelBatchDetail JOIN FuelBillingTerm FBT ON FBD.fuelBillingTerm = FBT AND FBT.siteCode IN :siteCodes ")
    List<Long> getBatchIds(@Param("siteCodes") List<String> siteCodes);

    /**
     * Matches on site, bill number, vehicle and fueling timestamp among the given payment
     * statuses. A row whose noteType is null matches any noteType argument. The single result
     * throws if more than one bill matches.
     */
    @Query(" SELECT FBD FROM FuelBillDetail FBD WHERE FBD.siteCode = :siteCode " +
            "AND FBD.billNumber = :billNumber " +
            "AND FBD.vehicleNumber = :vehicleNumber " +
            " AND FBD.fuelingTimestamp = :fuelingTimestamp " +
            "AND FBD.fuelPaymentDetail.paymentStatus IN :statuses " +
            "AND ( FBD.noteType IS NUll OR FBD.noteType = :noteType )")
    FuelBillDetail getBySiteCodeAndBillNumberAndVehicleNumberAndFuellingDateAndPaymentStatuses(@Param("siteCode") String siteCode,
                                                                                               @Param("billNumber") String billNumber,
                                                                                               @Param("fuelingTimestamp") Long fuelingDate,
                                                                                               @Param("vehicleNumber") String vehicleNumber,
                                                                                               @Param("statuses") List<BookStatus> bookStatuses,
                                                                                               @Param("noteType") String noteType);

    /**
     * Returns the distinct codes of bills belonging to the batch with this exact name.
     */
    @Query(" SELECT DISTINCT FBD.code FROM FuelBillDetail FBD JOIN FuelBatchDetail FBC ON FBC = FBD.fuelBatchDetail AND FBC.batchName = :batchName ")
    List<String> geBillCodesByBatchName(@Param("batchName") String batchName);

    /**
     * Returns null both when no bill has the code and when the bill's noteType is null; throws if
     * several bills share the code.
     */
    @Query(" SELECT FBD.noteType FROM FuelBillDetail  FBD WHERE FBD.code = :bookCode ")
    String findNoteTypeByBookCode(@Param("bookCode") String bookCode);
}
