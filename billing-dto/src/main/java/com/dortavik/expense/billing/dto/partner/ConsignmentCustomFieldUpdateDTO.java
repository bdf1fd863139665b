/*
 * Custom charge rule for a vendor and service type over a Duration period and its id, on a Joda
 * date, with a charge type, the CustomChargeBasis it uses and a percentage multiplier. Only
 * setters and the empty constructor exist, so unset fields stay null.
 */
package com.dortavik.expense.billing.dto.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.CustomChargeBasis;

import java.math.BigDecimal;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class ConsignmentCustomFieldUpdateDTO {

  private String vendorCode;
  private ServiceRequestType serviceType;
  private Duration duration;
  private Integer durationId;
  private DateTime date;
  private String chargeType;
  private CustomChargeBasis customChargeBasis;
  private BigDecimal chargeMultiplierInPercentage;
}
