/*
 * Holds a purchase request with its department, requester and delivery locations, components,
 * vendors, documents and remarks. The javax.validation annotations mark which fields a Bean
 * Validation check rejects when they are missing.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.dto.RemarkDTO;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.ExpenseNature;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PurchaseRequestDTO {

  @NotNull
  private CostCenter department;

  private String rfqCode;
  private String prCode;

  @NotNull
  private LineOfBusiness lineOfBusiness;
  @NotBlank
  private String requesterLocation;

  /**
   * Delivery related details
   */
  @NotBlank
  private String deliveryLocation;

  /**
   * Unlike lineOfBusiness, the delivery line of business and the address carry no constraint and
   * may be null.
   */
  private LineOfBusiness deliveryLineOfBusiness;
  private String deliveryAddress;

  @NotBlank
  private String expenseComponent;

  @NotNull
  private ExpenseNature expenseNature;
  @NotNull
  private Currency currency;

  @NotEmpty
  private List<PurchaseRequestComponentDTO> purchaseRequestComponents;

  @NotEmpty
  private List<PurchaseRequestVendorDTO> vendorDTOs;

  @NotNull
  private List<DocumentMetaDataDTO> documentMetaDataDTOS;

  private List<RemarkDTO> remarks;
}
