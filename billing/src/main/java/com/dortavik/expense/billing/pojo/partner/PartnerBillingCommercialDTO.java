/*
 * Bundles the terms of one partner billing commercial: charge classification enums, slab and
 * weight settings, fixed and per-sheet amounts, code lists and run limits. It is a plain mutable
 * data holder with a builder, getters and setters, and no behaviour of its own. Every field is an
 * object type, so any field left unset is null.
 */
package com.dortavik.expense.billing.pojo.partner;

import com.dortavik.compass.vendorcontractapi.enums.ChargeType;
import com.dortavik.compass.vendorcontractapi.enums.ExceptionalGroupType;
import com.dortavik.compass.vendorcontractapi.enums.WeightType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabBillingType;
import com.dortavik.compass.vendorcontractapi.enums.bp.SlabType;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.CalculationType;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PartnerBillingCommercialDTO {
  private PartnerChargeType chargeType;
  private String chargeSubType;
  private Duration duration;
  private CalculationType calculationType;
  private PartnerServiceType partnerServiceType;
  private WeightType weightType;
  private ChargeType chargeBasis;
  private SlabType slabType;
  private SlabBillingType slabBillingType;
  private ServiceRequestType serviceRequestType;
  private List<String> freightComponents;
  private ExceptionalGroupType exceptionalGroupType;
  private ODAType odaType;
  private Integer floorCutoff;
  private BigDecimal fixedCharge;
  private BigDecimal minimumChargePerSheet;
  private BigDecimal maximumChargePerSheet;
  private List<String> exceptionalCodes;
  /**
   * Each slab compares by its from value, so this list can be sorted into ascending order; sorting
   * throws if any slab lacks from.
   */
  private List<PartnerBillingCommercialSlabDTO> slabs;
  private Integer maxRunCountPerMaxRunDuration;
  private Duration maxRunDuration;
  /**
   * Boxed Boolean, so a missing setting stays null rather than false.
   */
  private Boolean isPerFloor;
}
