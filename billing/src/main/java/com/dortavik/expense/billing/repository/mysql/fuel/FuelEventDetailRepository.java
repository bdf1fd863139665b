/*
 * Finds fuel event details either directly by tracking id or through the bill that carries the
 * same tracking id.
 */
package com.dortavik.expense.billing.repository.mysql.fuel;

import com.dortavik.expense.billing.entity.mysql.fuel.FuelEventDetail;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FuelEventDetailRepository extends JpaRepository<FuelEventDetail, Long> {

    /**
     * Joins on fuelNodeTrackingId; throws if several events share the bill's tracking id.
     */
    @Query(" SELECT FED FROM FuelEventDetail FED JOIN FuelBillDetail FBD ON FED.fuelNodeTrackingId = FBD.fuelNodeTrackingId AND FBD.code = :bookCode ")
    FuelEventDetail findByBookCode(@Param("bookCode") String bookCode);

    FuelEventDetail findByFuelNodeTrackingId(Long fuelNodeTrackingId);
}
