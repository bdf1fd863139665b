/*
 * Holds one purchase-order line as submitted in a request. The javax.validation constraints take
 * effect only when a validator runs on it, and Lombok @Data generates the accessors, equals,
 * hashCode and toString.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.vms.enums.ItemType;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PurchaseOrderComponentRequestDTO {
  /**
   * This field has no constraint and may be null, as may itemType and every field after it.
   */
  private Long orderComponentId;
  @NotNull
  private Long purchaseRequestComponentId;
  @NotBlank
  private String manufacturingCatalog;
  @NotBlank
  private String itemDescription;
  @NotNull
  private UOM unitOfMeasurement;
  @NotNull
  private BigDecimal rate;
  @NotNull
  private String hsnCode;
  @NotNull
  private BigDecimal quantity;
  @NotNull
  private BigDecimal gstPercentage;
  @NotNull
  private Boolean taxRecoverable;
  @NotNull
  private Long deliveryStartDate;
  @NotBlank
  private String deliveryLocation;
  @NotNull
  private LineOfBusiness deliveryLineOfBusiness;
  @NotNull
  private Long deliveryEndDate;
  @NotNull
  private AttributionType attributionType;
  @NotEmpty
  private List<String> attributionValues;
  private ItemType itemType;
  private String itemCode;
  private String itemName;
  private String justification;
}
