/*
 * User groups whose constant names are lowercase identifiers.
 */
package com.dortavik.expense.invoicing.enums;

public enum UserGroup {
  ops_executive,
  ops_manager,
  ops_vp,
  business_head,
  finance_executive,
  finance_manager;

  /**
   * Returns the name plus an underscore, for example ops_vp_.
   */
  public String getGroupPrefix() {
    return name() + "_";
  }
}
