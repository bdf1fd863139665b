// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos.audit;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AuditData {

  private String assetId;
  private Long createdAt;
  private String createdBy;
  private List<ChangeItem> payload;
}
