/*
 * Extends the base manual estimate line item with item details, goods-receipt received and damaged
 * amounts, and a delivery window and location.
 */
package com.dortavik.expense.invoicing.dto.manual;

import com.dortavik.vms.enums.ItemType;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class ManualEstimateLineItemExtendedDTO extends ManualEstimateLineItemDTO {

  private ItemType itemType;
  private String itemCode;
  private String itemName;
  private String hsnCode;
  private BigDecimal grnReceived;
  private BigDecimal grnDamaged;
  private Long deliveryStart;
  private Long deliveryEnd;
  private String deliveryLocation;
}
