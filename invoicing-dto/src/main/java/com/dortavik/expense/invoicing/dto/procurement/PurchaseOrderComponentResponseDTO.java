/*
 * Holds one purchase-order line in a response, adding these unvalidated fields to those inherited
 * from PurchaseOrderComponentLiteDTO.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.vms.enums.ItemType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper = false, the generated equals and hashCode compare only the fields declared here,
 * so two objects that differ only in inherited fields count as equal.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class PurchaseOrderComponentResponseDTO extends PurchaseOrderComponentLiteDTO {

  private Long orderComponentId;
  private Long purchaseRequestId;
  private Long purchaseRequestComponentId;
  private ItemType itemType;
  private String hsnCode;
  private String itemDescription;
  private BigDecimal gstPercentage;
  private BigDecimal preTaxAmount;
  private BigDecimal postTaxAmount;
  private Boolean taxRecoverable;
  private AttributionType attributionType;
  private List<String> attributionValues;
  private BigDecimal preferredVendorRate;
  private String justification;
}
