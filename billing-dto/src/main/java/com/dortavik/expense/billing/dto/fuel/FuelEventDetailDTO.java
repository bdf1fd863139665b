/*
 * Holds the details of one fueling event: site and pump, recommended and detected quantities,
 * billing status, completion time and journey. Lombok generates the accessors, equals/hashCode,
 * toString, the constructors and a builder. The nested enum pairs each column label with a
 * property-name string.
 */
package com.dortavik.expense.billing.dto.fuel;

import com.dortavik.expense.billing.prime.model.JourneyType;
import com.dortavik.expense.billing.prime.model.UpcomingBillingStatus;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FuelEventDetailDTO {

    private Long fuelNodeTrackingId;

    private String siteCode;

    private String pumpCode;

    private BigDecimal recommendedFuelQuantity;

    private BigDecimal recommendedSoltronQuantity;

    private BigDecimal fuelDetectedPilotQuantity;

    private BigDecimal fuelDetectedSensorQuantity;

    private UpcomingBillingStatus fuelingStatus;

    private Long completionTimestamp;

    private Long journeyId;

    private JourneyType journeyType;

    /**
     * The order of the constants fixes the order returned by values().
     */
    public enum FuelEventDetailField {
        EVENT_ID("Event Id", "eventId"),
        SITE_CODE("Site Code", "siteCode"),
        PUMP_CODE("Pump Code", "pumpCode"),
        JOURNEY_ID("Journey Id", "journeyId"),
        JOURNEY_TYPE("Journey Type", "journeyType"),
        FUEL_NODE_TRACKING_ID("Fuel Node Tracking Id", "fuelNodeTrackingId"),
        RECOMMENDED_FUEL_QUANTITY("Recommended Fuel Quantity", "recommendedFuelQuantity"),
        RECOMMENDED_SOLTRON_QUANTITY("Recommended Soltron Quantity", "recommendedSoltronQuantity"),
        FUEL_DETECTED_PILOT_QUANTITY("Pilot Fuel Detected", "fuelDetectedPilotQuantity"),
        FUEL_DETECTED_SENSOR_QUANTITY("Sensor Fuel Detected", "fuelDetectedSensorQuantity"),
        FUELING_STATUS("Fueling Status", "fuelingStatus"),
        COMPLETION_TIMESTAMP("Completion Timestamp", "completionTimestamp");

        private String displayName;

        private String fieldName;

        /**
         * The fields are set only here and have no setters, so each constant's label and name stay
         * fixed.
         */
        FuelEventDetailField(String displayName, String fieldName) {
            this.displayName = displayName;
            this.fieldName = fieldName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
