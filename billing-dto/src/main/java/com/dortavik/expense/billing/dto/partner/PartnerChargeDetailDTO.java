/*
 * Holds one partner charge line with its enum classifiers and numeric inputs; Lombok supplies the
 * builder, accessors, toString and both constructors, and no amount is derived in the class.
 */
package com.dortavik.expense.billing.dto.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.compass.vendorcontractapi.enums.ChargeType;
import com.dortavik.compass.vendorcontractapi.enums.WeightType;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PartnerChargeDetailDTO {

  private String chargeName;
  private ServiceRequestType serviceRequestType;
  private Boolean applicability;
  private WeightType weightType;
  private ChargeType chargeType;
  private ODAType odaType;
  /**
   * Stored independently; nothing here ties chargeAmount to multiplicand, multiplier or
   * floorCutOff.
   */
  private BigDecimal chargeAmount;
  private BigDecimal multiplicand;
  private BigDecimal multiplier;
  private Integer floorCutOff;

}
