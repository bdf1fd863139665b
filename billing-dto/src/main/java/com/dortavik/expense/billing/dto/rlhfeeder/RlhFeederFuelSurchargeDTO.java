/*
 * Carries fuel surcharge data as a mutable bean with no logic of its own: enum settings from the
 * vendor contract API, rates and amounts as BigDecimal, dates as Long, and a list of city strings.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscApplicability;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBaseDieselRateDerivation;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBillingDieselRateDerivation;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBillingPeriod;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscCityApplicability;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscClause;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscToleranceApplicability;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscToleranceType;

import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode, toString and a no-argument constructor, and
 * every field starts null until it is set.
 */
@Data
public class RlhFeederFuelSurchargeDTO {

  private FscApplicability applicability;
  private FscClause clause;
  /**
   * Lombok equality compares BigDecimal fields with BigDecimal.equals, so 1.0 and 1.00 make two
   * otherwise identical objects unequal.
   */
  private BigDecimal component;
  private BigDecimal vehicleMileage;
  private FscBaseDieselRateDerivation baseDieselRateDerivation;
  private Long baseDieselRateDate;
  private FscCityApplicability cityApplicability;
  private List<String> cities;
  private FscBillingDieselRateDerivation billingDieselRateDerivation;
  private FscBillingPeriod billingPeriod;
  private Integer dayOfPeriod;
  private Long billingDieselRateDate;
  private BigDecimal baseDieselRate;
  private BigDecimal billingDieselRate;
  private FscToleranceApplicability toleranceApplicability;
  private FscToleranceType toleranceType;
  private BigDecimal toleranceAmount;
  private BigDecimal dieselRateDifference;
  /**
   * As a Boolean this field has three states, and null is distinct from false.
   */
  private Boolean toleranceHit;
  private BigDecimal amount;
}
