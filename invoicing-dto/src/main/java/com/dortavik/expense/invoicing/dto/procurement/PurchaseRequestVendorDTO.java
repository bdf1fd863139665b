/*
 * Describes a vendor attached to a purchase request: its id, code and name, an isCompassVendor
 * flag, and the metadata of its documents.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PurchaseRequestVendorDTO {

  private Long id;
  private String vendorCode;
  private String vendorName;
  private Boolean isCompassVendor;
  private List<DocumentMetaDataDTO> documents;
}
