/*
 * Lists the states an auto-invoice request can be recorded in.
 */
package com.dortavik.expense.invoicing.enums;

public enum AutoInvoiceRequestStatus {
  CREATED, MARK_AUTO_INVOICE_FAILED, PUBLISHED_FOR_CONSUMPTION, PUBLISH_FAILED, CONSUMPTION_FAILED, FAILED, SUCCESS;
}
