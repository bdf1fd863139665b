/*
 * Carries one Rfq record with its line items, vendor responses and two document lists on top of
 * SpocDetailDTO. Lombok generates the accessors, the constructors and a builder, and bean
 * validation checks the non-null fields.
 */
package com.dortavik.expense.invoicing.dto.rfq;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@EqualsAndHashCode(callSuper = true)
public class RfqDTO extends SpocDetailDTO {

  private String code;

  private String optimalVendor;

  private BigDecimal minimumAmount;

  private Boolean prCreated;

  @NotNull
  private String expenseComponent;

  @NotNull
  private String deliveryLocation;

  private LineOfBusiness deliveryLineOfBusiness;

  private String deliveryAddress;

  @NotNull
  private Long quotationCutoffDate;

  private Boolean duplicated;

  private String remarks;

  @Valid
  private List<RfqLineItemDTO> rfqLineItemList;

  @Valid
  private List<RfqVendorResponseDTO> rfqVendorResponseList;

  private List<DocumentMetaDataDTO> actualDocument;

  private List<DocumentMetaDataDTO> updatedDocument;

}
