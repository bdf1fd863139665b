/*
 * Lists invoice warning kinds, each with a String.format template; DUPLICATE takes one argument,
 * while OVERLAPPING and CONTRACTED take two.
 */
package com.dortavik.expense.invoicing.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum InvoiceFlag {
  DUPLICATE("A %s with the same reference number already exists"),
  OVERLAPPING("Another %s invoice of vendor %s covers an overlapping billing period"),
  CONTRACTED("Vendor %s holds a contract for %s");

  private final String errorMessage;
}
