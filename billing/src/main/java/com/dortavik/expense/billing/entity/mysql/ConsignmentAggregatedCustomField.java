/*
 * Entity for one custom charge attached to an aggregated consignment detail, storing its charge
 * type, the basis it is computed on and a multiplier. Its static helpers encode and decode a
 * custom charge type as the plain type behind a CUSTOM| prefix, so callers can tell custom entries
 * from others in a shared string. The hand-written toString prints only the parent's id, because
 * the parent's generated toString prints this list and would otherwise loop back and forth.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.bp.CustomChargeBasis;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "consignment_aggregated_custom_field")
public class ConsignmentAggregatedCustomField extends BaseAuditableEntity {

    @Column(name = "charge_type", nullable = false)
    private String chargeType;

    @Column(name = "custom_charge_basis", nullable = false)
    @Enumerated(EnumType.STRING)
    private CustomChargeBasis customChargeBasis;

    @Column(name = "charge_multiplier", nullable = false)
    private BigDecimal chargeMultiplierPercentage;

    /**
     * Owning side of the link: this field's join column is what persists the parent relation, and
     * ConsignmentAggregatedDetails.customFields only mirrors it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "consignment_aggregated_details_id")
    private ConsignmentAggregatedDetails consignmentAggregatedDetails;

    /**
     * Example: chargeType LOADING gives CUSTOM|LOADING, which getCustomChargeName turns back into
     * LOADING.
     */
    public String getCustomChargeType() {
        return "CUSTOM|" + chargeType;
    }

    public static boolean isCustomCharge(String chargeType) {
        return StringUtils.isNotBlank(chargeType) && chargeType.startsWith("CUSTOM|");
    }

    public static String getCustomChargeName(String chargeType) {
        // Null, blank or unprefixed input returns an empty string rather than null.
        return isCustomCharge(chargeType) ? chargeType.substring("CUSTOM|".length()) : "";
    }


    @Override
    public String toString() {
        return "ConsignmentAggregatedCustomField{" +
               "chargeType='" + chargeType + '\'' +
               ", customChargeBasis=" + customChargeBasis +
               ", chargeMultiplierPercentage=" + chargeMultiplierPercentage +
               ", consignmentAggregatedDetailsId=" + CommonUtils.getEntityIdOrNull(consignmentAggregatedDetails) +
               ", createdBy='" + createdBy + '\'' +
               ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
               '}';
    }
}
