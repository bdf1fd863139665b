/*
 * Pairs each freight term with the sentence shown for it, which getDisplayString returns.
 */
package com.dortavik.expense.invoicing.enums;

public enum FreightTerm {
  POD_LR("Freight shall be paid at actual against POD or LR copy"),
  BASE_PRICE("Freight charges are included in base prices"),
  /**
   * Only this text has a %s placeholder, so it must be formatted with the freight amount before
   * display; the other two print as they are.
   */
  EXTRA("Freight charges INR %s shall be paid extra");

  private String displayString;

  FreightTerm(String displayString) {
    this.displayString = displayString;
  }

  public String getDisplayString() {
    return displayString;
  }
}
