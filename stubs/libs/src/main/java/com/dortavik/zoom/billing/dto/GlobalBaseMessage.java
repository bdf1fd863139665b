// Stand-in for the company's Zoom billing library: only what the services use.
package com.dortavik.zoom.billing.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GlobalBaseMessage {

  private String entityId;
  private String eventName;
}
