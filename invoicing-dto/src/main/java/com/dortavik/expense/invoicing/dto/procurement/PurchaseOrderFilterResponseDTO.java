/*
 * Holds one purchase order entry of a filter result, with its components nested as a list; Lombok
 * @Data supplies the accessors and value equality.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;

import java.util.List;

import lombok.Data;

@Data
public class PurchaseOrderFilterResponseDTO {
  private String poCode;
  private String vendorCode;
  private String deliveryState;
  private PurchaseOrderStatus status;
  private List<PurchaseOrderComponentLiteDTO> componentDTOS;
}
