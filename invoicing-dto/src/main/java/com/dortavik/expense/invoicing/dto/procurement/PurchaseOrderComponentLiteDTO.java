/*
 * Holds a compact view of one purchase order component: item, unit, rate, ordered and open
 * quantities, closure flag, and delivery window and place, with accessors, equals, hashCode and
 * toString generated by Lombok's @Data.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.enums.UOM;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PurchaseOrderComponentLiteDTO {

  private Long componentId;

  private String purchaseRequestCode;

  private String itemCode;

  private String itemName;

  private String manufacturingCatalog;

  private UOM unitOfMeasurement;

  private BigDecimal rate;

  private BigDecimal quantity;

  /**
   * Boxed, so it can be null as well as true or false.
   */
  private Boolean forceClosed;

  private BigDecimal openQuantity;

  private Long deliveryStartDate;

  private String deliveryLocation;

  private LineOfBusiness deliveryLineOfBusiness;

  private String deliveryAddress;

  private Long deliveryEndDate;
}
