// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos.audit;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ChangeItem {

  private String fieldName;
  private String oldValue;
  private String newValue;
}
