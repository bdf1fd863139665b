/*
 * Common header of internal events: type, key and trigger time, shared by the contract event
 * payloads.
 */
package com.dortavik.expense.billing.dto.internal;

import com.dortavik.expense.billing.enums.InternalEventType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BaseEventPayload {

  private InternalEventType eventType;
  private String eventKey;
  private Long triggeredAt;

  /**
   * Copies the three fields from other; a null other throws NullPointerException.
   */
  public BaseEventPayload(BaseEventPayload other) {
    this.eventType = other.eventType;
    this.eventKey = other.eventKey;
    this.triggeredAt = other.triggeredAt;
  }
}
