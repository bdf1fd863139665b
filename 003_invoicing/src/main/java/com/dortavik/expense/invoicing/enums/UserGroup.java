package com.dortavik.expense.invoicing.enums;

/**
 * Permission groups of the approvers; a group's cn is its prefix followed by the lower-case
 * expense type.
 */
public enum UserGroup {
  ops_executive,
  ops_manager,
  ops_vp,
  business_head,
  finance_executive,
  finance_manager;

  public String getGroupPrefix() {
    return name() + "_";
  }
}
