/*
 * Lists due states, each with whether it counts as due and a display label, and a nested DTO that
 * pairs a state with a string value.
 */
package com.dortavik.expense.payment.enums;

import java.beans.ConstructorProperties;
import lombok.Getter;
import lombok.Setter;

public enum DueStatus {
  DUE(true, "Due"),
  NOT_DUE(false, "Not Due"),
  PAID(false, "PAID");

  private boolean isDue;
  private String displayName;

  DueStatus(boolean isDue, String displayName) {
    this.isDue = isDue;
    this.displayName = displayName;
  }

  public boolean isDue() {
    return isDue;
  }

  public String getDisplayName() {
    return displayName;
  }

  @Getter
  @Setter
  public static class DueStatusDTO {

    DueStatus key;
    String value;

    /**
     * Lets libraries that read this annotation bind constructor arguments by the property names
     * key and value.
     */
    @ConstructorProperties({ "key", "value" })
    public DueStatusDTO(DueStatus key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
