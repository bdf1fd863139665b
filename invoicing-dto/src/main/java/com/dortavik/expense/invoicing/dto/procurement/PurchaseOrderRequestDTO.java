/*
 * Carries the input for a purchase order, including vendor, states, currency, type, terms,
 * components, remarks, documents and requester. Bean Validation annotations mark the required
 * fields, and Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.dto.RemarkDTO;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.rfq.SpocDetailDTO;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.PurchaseOrderType;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PurchaseOrderRequestDTO {

  /**
   * No constraint applies here, so code may be null when validated.
   */
  private String code;

  @NotBlank
  private String vendorAddressCode;

  @NotBlank
  private String dortavikStateCode;

  @NotBlank
  private String vendorStateCode;

  @NotBlank
  private String vendorCode;

  @NotBlank
  private String vendorName;

  @NotBlank
  private String expenseComponent;

  @NotBlank
  private String deliveryState;

  @NotNull
  private Currency currency;

  @NotNull
  private PurchaseOrderType type;

  private TermsDTO terms;

  /**
   * No constraint applies, so null or an empty list passes validation.
   */
  private List<PurchaseOrderComponentRequestDTO> purchaseOrderComponents;

  private List<RemarkDTO> remarks;

  private List<DocumentMetaDataDTO> documents;

  private SpocDetailDTO requester;
}
