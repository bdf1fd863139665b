/*
 * Maps one row of partner_billing_commercial: a charge definition under a PartnerBillingTerm,
 * holding enum settings, money amounts, run limits and two child lists, exceptional codes and
 * slabs. Lombok supplies the accessors, builder and constructors. The exception is freight
 * components, whose hand-written getter and setter turn the single column into a list and back.
 * Children own the foreign key through their partnerBillingCommercial field, while saves and
 * deletes cascade from here.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.ChargeType;
import com.dortavik.compass.vendorcontractapi.enums.ExceptionalGroupType;
import com.dortavik.compass.vendorcontractapi.enums.WeightType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabBillingType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.CalculationType;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Where;

/**
 * Lombok skips the freight component accessors declared below, but the builder and the all-args
 * constructor still assign the raw colon-joined string directly.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "partner_billing_commercial")
public class PartnerBillingCommercial extends BaseAuditableEntity {

	/**
	 * Lazy, so the term is loaded on first access within an open session. toString passes it to
	 * CommonUtils.getEntityIdOrNull instead of printing it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "partner_billing_term_id")
	private PartnerBillingTerm partnerBillingTerm;

	/**
	 * This enum and the ones below are stored by constant name, so renaming a constant makes
	 * existing rows fail to load. This column and the calculation and service type columns are
	 * declared not null.
	 */
	@Column(name = "charge_type", nullable = false)
	@Enumerated(EnumType.STRING)
	private PartnerChargeType chargeType;

	@Column(name = "charge_sub_type")
	private String chargeSubType;

	@Column(name = "duration")
	@Enumerated(EnumType.STRING)
	private Duration duration;

	@Column(name = "calculation_type", nullable = false)
	@Enumerated(EnumType.STRING)
	private CalculationType calculationType;

	@Column(name = "partner_service_type", nullable = false)
	@Enumerated(EnumType.STRING)
	private PartnerServiceType partnerServiceType;

	@Column(name = "weight_type")
	@Enumerated(EnumType.STRING)
	private WeightType weightType;

	@Column(name = "charge_basis")
	@Enumerated(EnumType.STRING)
	private ChargeType chargeBasis;

	@Column(name = "slab_type")
	@Enumerated(EnumType.STRING)
	private SlabType slabType;

	@Column(name = "slab_billing_type")
	@Enumerated(EnumType.STRING)
	private SlabBillingType slabBillingType;

	@Column(name = "service_request_type")
	@Enumerated(EnumType.STRING)
	private ServiceRequestType serviceRequestType;

	// Stored as a colon-separated string; exposed as a list.
	@Column(name = "freight_components")
	private String freightComponents;

	@Column(name = "exceptional_group_type")
	@Enumerated(EnumType.STRING)
	private ExceptionalGroupType exceptionalGroupType;

	@Column(name = "oda_type")
	@Enumerated(EnumType.STRING)
	private ODAType odaType;

	@Column(name = "floor_cutoff")
	private Integer floorCutoff;

	@Column(name = "fixed_charge")
	private BigDecimal fixedCharge;

	@Column(name = "minimum_charge_per_sheet")
	private BigDecimal minimumChargePerSheet;

	@Column(name = "maximum_charge_per_sheet")
	private BigDecimal maximumChargePerSheet;

	@Column(name = "max_run_count_per_max_run_duration")
	private Integer maxRunCountPerMaxRunDuration;

	@Column(name = "max_run_duration")
	@Enumerated(EnumType.STRING)
	private Duration maxRunDuration;

	@Column(name = "is_per_floor")
	private Boolean isPerFloor;

	/**
	 * Only children whose is_active is 1 are loaded into this list. Because this side is mappedBy,
	 * the join column is filled from each child's partnerBillingCommercial field, not from
	 * membership in this list.
	 */
	@OneToMany(mappedBy = "partnerBillingCommercial", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@Where(clause = "is_active = 1")
	private List<PartnerBillingCommercialExceptionalCode>
		partnerBillingCommercialExceptionalCodes;

	/**
	 * Uses the same active-only filter and cascade as the exceptional codes.
	 */
	@OneToMany(mappedBy = "partnerBillingCommercial", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@Where(clause = "is_active = 1")
	private List<PartnerCommercialSlab> partnerCommercialSlabs;

	/**
	 * Builds a new list on each call, so edits to it are not written back. Pass the changed list
	 * to the setter to update the column.
	 */
	public List<String> getFreightComponents() {
		// A null or empty column gives an empty list, not a list holding one empty string.
		if (StringUtils.isEmpty(freightComponents)) {
			return new ArrayList<>();
		}
		// "X:Y" yields [X, Y]. String.split drops trailing empty pieces, so "X:" yields [X], while
		// "X::Y" keeps an empty middle entry.
		return Arrays.stream(
			Optional.ofNullable(freightComponents).orElse(StringUtils.EMPTY).split(":")
		).collect(Collectors.toList());
	}

	/**
	 * Elements must not contain a colon, or the getter returns them as separate entries. A null
	 * list leaves the column null and an empty list stores an empty string, and both read back as
	 * an empty list.
	 */
	public void setFreightComponents(List<String> slabFields) {
		freightComponents = StringUtils.join(slabFields, ":");
	}

	@Override
	public String toString() {
		// Prints the child lists through their own toString, which touches the lazy collections,
		// so call it while the session is open. Exceptional codes print this parent only by id, so
		// they do not loop back here.
		return "PartnerBillingCommercial{"
			+ "partnerBillingTermId=" + CommonUtils.getEntityIdOrNull(partnerBillingTerm)
			+ ", chargeType=" + chargeType
			+ ", chargeSubType='" + chargeSubType + '\''
			+ ", duration=" + duration
			+ ", calculationType=" + calculationType
			+ ", partnerServiceType=" + partnerServiceType
			+ ", weightType=" + weightType
			+ ", chargeBasis=" + chargeBasis
			+ ", slabType=" + slabType
			+ ", slabBillingType=" + slabBillingType
			+ ", serviceRequestType=" + serviceRequestType
			+ ", freightComponents='" + freightComponents + '\''
			+ ", exceptionalGroupType=" + exceptionalGroupType
			+ ", odaType=" + odaType
			+ ", floorCutoff=" + floorCutoff
			+ ", fixedCharge=" + fixedCharge
			+ ", minimumChargePerSheet=" + minimumChargePerSheet
			+ ", maximumChargePerSheet=" + maximumChargePerSheet
			+ ", maxRunCountPerMaxRunDuration=" + maxRunCountPerMaxRunDuration
			+ ", maxRunDuration=" + maxRunDuration
			+ ", isPerFloor=" + isPerFloor
			+ ", partnerBillingCommercialExceptionalCodes=" + partnerBillingCommercialExceptionalCodes
			+ ", partnerCommercialSlabs=" + partnerCommercialSlabs
			+ ", createdBy='" + createdBy + '\''
			+ ", lastUpdatedBy='" + lastUpdatedBy + '\''
			+ '}';
	}
}
