/*
 * Carries the criteria for searching purchase orders as plain data, with Lombok @Data generating
 * accessors, equals, hashCode and toString.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class PurchaseOrderFilterRequestDTO {
  private List<String> prCode;
  private List<String> poCode;
  private List<String> vendorCode;
  private List<String> item;
  private List<PurchaseOrderStatus> status;
  private List<String> deliveryLocation;
  /**
   * Open-amount and delivery bounds use nullable wrapper types, so an unset bound stays null
   * rather than zero.
   */
  private BigDecimal minOpenAmount;
  private BigDecimal maxOpenAmount;
  private Long fromDeliveryStart;
  private Long toDeliveryStart;
  private Long fromDeliveryEnd;
  private Long toDeliveryEnd;
}
