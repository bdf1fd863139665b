/*
 * Lists the components of a payable entity, each with a display label, an associated flag and the
 * action type that produces it. Four components share ADJUST, so the action type alone does not
 * identify a component.
 */
package com.dortavik.expense.payment.enums;

public enum PayableEntityComponentType {

  SCHEDULED("Payment", false, PayableActionType.SCHEDULE),
  DISPUTED("Disputed", false, PayableActionType.DISPUTE),
  DEBIT_NOTE("Debit Note", true, PayableActionType.ADJUST),
  ADVANCE_PAYMENT("Advance Payment", true, PayableActionType.ADJUST),
  ADVANCE_COLLECTION("Advance Collection", true, PayableActionType.ADJUST),
  TDS("TDS", false, PayableActionType.ADJUST);

  private String displayString;
  private boolean associated;
  private PayableActionType payableActionType;

  /**
   * DEBIT_NOTE, ADVANCE_PAYMENT and ADVANCE_COLLECTION are associated; TDS is the only ADJUST
   * component that is not, and SCHEDULED and DISPUTED are not associated either.
   */
  PayableEntityComponentType(String displayString,
      boolean associated,
      PayableActionType payableActionType) {
    this.displayString = displayString;
    this.associated = associated;
    this.payableActionType = payableActionType;
  }

  public String getDisplayString() {
    return displayString;
  }

  public boolean isAssociated() {
    return associated;
  }

  public PayableActionType getPayableActionType() {
    return payableActionType;
  }
}
