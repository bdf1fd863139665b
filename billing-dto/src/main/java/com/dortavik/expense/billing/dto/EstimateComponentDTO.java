/*
 * One estimate component for a vendor and contract: an amount on a Joda DateTime date, paired
 * state and address codes (dortavik and vendor), and a list of charges in the nested
 * ComponentChargeDTO. The builder and the all-args constructor take the fields in declaration
 * order, so adding a field shifts that constructor's parameters.
 */
package com.dortavik.expense.billing.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EstimateComponentDTO {

  private String componentCode;
  private String expenseType;
  private String vendorCode;
  private String contractCode;
  private BigDecimal amount;
  private DateTime componentDate;
  private String dortavikStateCode;
  private String vendorStateCode;
  private String dortavikAddressCode;
  private String vendorAddressCode;
  private List<ComponentChargeDTO> componentChargeDTOs;

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class ComponentChargeDTO {

    private String type;
    private Boolean isFixedCharge;
    private BigDecimal amount;
  }
}
