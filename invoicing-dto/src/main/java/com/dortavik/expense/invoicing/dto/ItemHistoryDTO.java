/*
 * Carries one item's purchase history row; Lombok generates accessors, equality, toString, both
 * constructors and a builder.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.vms.enums.ItemType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ItemHistoryDTO {

  private ItemType itemType;
  private String itemCode;
  private String itemName;
  private String purchaseOrderCode;
  private String vendorName;
  private Long deliveryDate;
  private String deliveryLocation;
  /**
   * Generated equals compares BigDecimal with scale, so 5.0 and 5.00 differ.
   */
  private BigDecimal itemPrice;
}
