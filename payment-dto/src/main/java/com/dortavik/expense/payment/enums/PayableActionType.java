/*
 * Lists actions on a payable, each with past-tense labels for applying and reversing it and a flag
 * for whether it needs an amount.
 */
package com.dortavik.expense.payment.enums;

public enum PayableActionType {

  SUGGEST("Suggested", "Unsuggested", false),
  SCHEDULE("Scheduled", "Unscheduled", true),
  DISPUTE("Added disputed", "Removed disputed", true),
  ADJUST("Adjusted", "Unadjusted", true);

  private String verb;
  private String contraVerb;
  private boolean amountRequired;

  /**
   * SUGGEST is the only action that needs no amount; the other three all require one.
   */
  PayableActionType(String verb, String contraVerb, boolean amountRequired) {
    this.verb = verb;
    this.contraVerb =contraVerb;
    this.amountRequired = amountRequired;
  }

  public String getVerb() {
    return verb;
  }

  public String getContraVerb() {
    return contraVerb;
  }

  public boolean isAmountRequired() {
    return amountRequired;
  }
}
