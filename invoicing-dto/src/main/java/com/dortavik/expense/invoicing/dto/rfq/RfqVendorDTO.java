/*
 * Carries one vendor's view of a request for quotation, adding to the fields inherited from
 * RfqVendorResponseDTO; Bean Validation rejects instances whose @NotNull fields are null.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class RfqVendorDTO extends RfqVendorResponseDTO {

  @NotNull
  private String vendorCode;

  @NotNull
  private String rfqCode;

  @NotNull
  private String expenseType;

  @NotNull
  private String deliveryLocation;

  private String deliveryAddress;

  @NotNull
  private Long quotationCutoffDate;

  private Boolean duplicated;

  @Valid
  private List<RfqLineItemDTO> rfqLineItemList;

  private List<DocumentMetaDataDTO> actualDocument;

  private List<DocumentMetaDataDTO> duplicateDocument;

  private List<DocumentMetaDataDTO> vendorDocument;
}
