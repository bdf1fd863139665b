/*
 * Lists the keys used for matching, each with a display label. They cover the tax id, state name
 * and entity name of both parties, the invoice reference, the pre-tax amount, four tax amounts and
 * the total.
 */
package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum MatchingKey {
  VENDOR_GSTIN("Vendor GSTIN"),
  VENDOR_STATE_NAME("Vendor State Name"),
  VENDOR_ENTITY_NAME("Vendor Entity Name"),
  DORTAVIK_GSTIN("Dortavik GSTIN"),
  DORTAVIK_STATE_NAME("Dortavik State Name"),
  DORTAVIK_ENTITY_NAME("Dortavik Entity Name"),
  INVOICE_REFERENCE("Invoice Reference"),
  PRE_TAX_AMOUNT("Pre Tax Amount"),
  CGST("CGST"),
  SGST("SGST"),
  IGST("IGST"),
  UGST("UGST"),
  TOTAL_AMOUNT("Total Amount");

  private final String displayName;
}
