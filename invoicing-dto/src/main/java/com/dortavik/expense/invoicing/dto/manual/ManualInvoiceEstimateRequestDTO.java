/*
 * Holds a manual invoice estimate request, adding vendor, billing period, state codes, business
 * and cost classification, locations and line items to the base estimate fields, with Bean
 * Validation constraints marking which must be present.
 */
package com.dortavik.expense.invoicing.dto.manual;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok's equals and hashCode compare only the fields declared here and ignore the inherited base
 * estimate fields.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ManualInvoiceEstimateRequestDTO extends ManualBaseEstimateDTO{

  @NotBlank
  private String vendorName;

  /**
   * This is the only field without a constraint, so it may be null or blank.
   */
  private String purchaseOrderCode;

  @NotNull
  private ExpenseType expenseType;

  @NotNull
  private Long billedFrom;

  @NotNull
  private Long billedTo;

  @NotBlank
  private String dortavikStateCode;

  @NotBlank
  private String vendorStateCode;

  @NotNull
  private LineOfBusiness lineOfBusiness;

  @NotBlank
  private String expenseComponent;

  @NotNull
  private CostCenter costCenter;

  @NotEmpty
  private List<String> locationCode;

  @NotEmpty
  private List<ManualEstimateLineItemDTO> lineItems;

}
