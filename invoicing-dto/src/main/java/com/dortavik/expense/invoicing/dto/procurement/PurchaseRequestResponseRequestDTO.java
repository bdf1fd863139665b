/*
 * Extends the filtered purchase request view with components, vendors, document metadata, keyed
 * documents and an optimal vendor.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PurchaseRequestResponseRequestDTO extends PurchaseRequestFilterResponseDTO {

  private List<PurchaseRequestComponentResponseDTO> components;

  private List<PurchaseRequestVendorDTO> vendorDTOs;

  private List<DocumentMetaDataDTO> documentMetaDataDTOS;

  Map<String, List<DocumentMetaDataDTO>> documents;

  private String optimalVendor;
}
