/*
 * Message carrying an entity id, a ZoomEventName and free-form metadata values, with Lombok
 * accessors.
 */
package com.dortavik.expense.billing.zoom.model;

import com.dortavik.expense.billing.enums.ZoomEventName;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ZoomBaseMessage {

  private String entityId;
  private ZoomEventName eventName;
  private Map<String, Object> metadata;
}
