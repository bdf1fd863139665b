// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos.audit;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AuditTrail {

  private List<AuditData> auditData;
}
