/*
 * Carries a purchase request component with the extra fields a response exposes: amounts,
 * quantities, tax and location codes, delivery details and a list of vendor responses. Lombok
 * generates accessors, toString and equality.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.dto.rfq.TabularVendorResponseDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hashCode also compare the fields inherited from PurchaseRequestComponentDTO, so two
 * responses with equal own fields but different parent fields are not equal.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class PurchaseRequestComponentResponseDTO extends PurchaseRequestComponentDTO {

  private String expenseComponent;
  private ExpenseType expenseType;
  private BigDecimal totalAmount;
  private BigDecimal openQuantity;
  private BigDecimal damagedQuantity;
  private BigDecimal receivedQuantity;
  private String prCode;
  private String hsnCode;
  private String rfqCode;
  private String deliveryLocation;
  private String stateDisplayName;
  private String stateCode;
  private LineOfBusiness deliveryLineOfBusiness;
  private String deliveryState;
  private String ouCode;
  private String preferredVendorCode;
  private List<TabularVendorResponseDTO> vendorResponseList;
}
