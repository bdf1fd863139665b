// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import com.dortavik.vms.enums.ItemType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ItemDTO {

  private String itemCode;
  private String itemName;
  private ItemType itemType;
  private String subCategory1;
  private String subCategory2;
  private String hsnSac;
  private Boolean taxRecoverable;
}
