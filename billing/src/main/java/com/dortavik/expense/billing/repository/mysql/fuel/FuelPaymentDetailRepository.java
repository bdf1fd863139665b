/*
 * Finds the payment detail for a fuel bill by navigating from the payment detail to its bill's
 * code.
 */
package com.dortavik.expense.billing.repository.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.fuel.FuelPaymentDetail;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FuelPaymentDetailRepository extends JpaRepository<FuelPaymentDetail, Long> {

    /**
     * Null when no payment detail links to a bill with this code.
     */
    @Query("SELECT FPD FROM FuelPaymentDetail FPD WHERE FPD.fuelBillDetail.code = :bookCode")
    FuelPaymentDetail findByFuelBillCode(@Param("bookCode") String bookCode);
}
