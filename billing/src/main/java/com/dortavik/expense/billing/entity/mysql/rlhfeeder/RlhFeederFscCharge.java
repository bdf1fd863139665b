/*
 * JPA entity holding one fuel surcharge row for a feeder book, with the diesel rates, the
 * tolerance flag and the resulting charge. Callers set applicability and the two rates, then call
 * calculate with the contract terms and trip figures; it first resets fscCharge to zero, then
 * fills fscCharge and toleranceHit on the entity itself. isDataMissing lets callers spot an
 * applicable charge whose rates cannot be used.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederFscCommercialDTO;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscApplicability;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "rlh_feeder_fsc_charge")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(exclude = "rlhFeederBook")
public class RlhFeederFscCharge extends BaseAuditableEntity {

  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rlh_feeder_book_id")
  private RlhFeederBook rlhFeederBook;

  @Column(name = "applicability")
  @Enumerated(value = EnumType.STRING)
  private FscApplicability applicability;

  @Column(name = "base_diesel_rate")
  private BigDecimal baseDieselRate;

  @Column(name = "billing_diesel_rate_date")
  private Long billingDieselRateDate;

  @Column(name = "billing_diesel_rate")
  private BigDecimal billingDieselRate;

  @Column(name = "tolerance_hit")
  private Boolean toleranceHit;

  @Column(name = "fsc_charge")
  private BigDecimal fscCharge = BigDecimal.ZERO;

  /**
   * The result is written to fscCharge rather than returned, and toleranceHit is only updated once
   * both rates are present and non-zero.
   */
  public void calculate(
      RlhFeederFscCommercialDTO fscCommercialDTO,
      BigDecimal toleranceAmount,
      BigDecimal freightCharge,
      BigDecimal mileage,
      BigDecimal tripKm) {
    // Resetting first means every early return, and any clause the switch does not handle, leaves
    // the charge at zero.
    fscCharge = BigDecimal.ZERO;
    if (applicability.equals(FscApplicability.NOT_APPLICABLE)
        || billingDieselRate == null
        || baseDieselRate == null
        || billingDieselRate.compareTo(BigDecimal.ZERO) == 0
        || baseDieselRate.compareTo(BigDecimal.ZERO) == 0) {
      return;
    }

    BigDecimal dieselRateDifference = billingDieselRate.subtract(baseDieselRate);

    /* Tolerance hit or not is done irrespective of fsc clause */
    if ((dieselRateDifference.abs().compareTo(toleranceAmount)) <= 0) {
      // Inside the tolerance band, including exactly on its edge, no charge applies; with
      // tolerance 5, base 90 and billing 95, the difference of 5 is not a hit.
      toleranceHit = false;
      return;
    } else {
      toleranceHit = true;
    }

    switch (fscCommercialDTO.getClause()) {
      case COMPONENT:
        if (freightCharge != null && freightCharge.compareTo(BigDecimal.ZERO) > 0) {
          // The contract component is a percentage of freight, so freight 1000 with component 40
          // gives 400; with base 90 and billing 95 the charge is 400 × 5 / 90 = 22.22 after
          // HALF_UP rounding. A billing rate below base gives a negative charge.
          BigDecimal componentAmount =
              freightCharge.multiply(fscCommercialDTO.getComponent()).divide(BigDecimal.valueOf(100));
          fscCharge =
              componentAmount
                  .multiply(dieselRateDifference)
                  .divide(baseDieselRate, 2, RoundingMode.HALF_UP);
        }
        break;

      case MILEAGE:
        if (CommonUtils.areAllNonZeroPositiveValues(mileage, tripKm)) {
          // Litres used are trip km divided by mileage, so 500 km at 4 km per litre gives 125.00,
          // and a difference of 5 gives 625.00; this product is not rounded again.
          BigDecimal dieselConsumed = tripKm.divide(mileage, 2, RoundingMode.HALF_UP);
          fscCharge = dieselRateDifference.multiply(dieselConsumed);
        }
        break;
    }
  }

  /**
   * A null applicability returns false here. Otherwise it is true only for APPLICABLE rows whose
   * two rates CommonUtils.areAllNonZeroPositiveValues rejects.
   */
  public boolean isDataMissing() {
    if(!FscApplicability.APPLICABLE.equals(this.applicability)) return false;
    return !CommonUtils.areAllNonZeroPositiveValues(this.baseDieselRate, this.billingDieselRate);
  }
}
