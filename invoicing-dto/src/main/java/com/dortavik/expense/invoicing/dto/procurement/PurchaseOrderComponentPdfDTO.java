/*
 * Holds one purchase order line as display-ready strings, from index and item through quantity,
 * price, four tax amounts and total, to delivery date and location.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PurchaseOrderComponentPdfDTO {

  private String index;
  private String item;
  private String uom;
  private String quantity;
  private String price;
  private String cgst;
  private String sgst;
  private String igst;
  private String ugst;
  private String totalAmount;
  private String deliveryDate;
  private String deliveryLocation;
}
