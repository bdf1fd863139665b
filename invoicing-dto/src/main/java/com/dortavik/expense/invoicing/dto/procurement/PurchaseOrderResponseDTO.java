/*
 * Carries a purchase order back to callers: vendor and state identifiers, revision, status,
 * currency and type, base and total amounts with separate tax fields, terms, components, documents
 * and requester. Lombok's @Data generates getters, setters, equals, hashCode and toString from
 * these fields, and nothing here validates them.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.rfq.SpocDetailDTO;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.PurchaseOrderType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PurchaseOrderResponseDTO {

  private String code;

  private String vendorAddressCode;

  private String dortavikStateCode;

  private String vendorStateCode;

  private String dortavikGstin;

  private String vendorGstin;

  private String vendorCode;

  private String vendorName;

  private String expenseComponent;

  private Integer revisionNumber;

  private Long revisionDate;

  private PurchaseOrderStatus status;

  private Currency currency;

  private PurchaseOrderType type;

  /**
   * The generated equals compares these amounts with BigDecimal.equals, which counts scale, so
   * 10.0 and 10.00 make two objects unequal.
   */
  private BigDecimal baseAmount;

  private BigDecimal totalAmount;

  private BigDecimal igst;

  private BigDecimal cgst;

  private BigDecimal sgst;

  private BigDecimal ugst;

  private String deliveryState;

  private TermsDTO terms;

  private ExpenseType expenseType;

  /**
   * Each string key maps to a list of Long values.
   */
  private Map<String, List<Long>> invoiceMap;

  private List<PurchaseOrderComponentResponseDTO> purchaseOrderComponents;

  private List<DocumentMetaDataDTO> documents;

  private SpocDetailDTO requester;
}
