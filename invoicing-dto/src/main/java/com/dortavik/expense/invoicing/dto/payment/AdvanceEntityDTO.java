/*
 * Describes a full advance entity: vendor, site, gstin and PO codes, estimate type, two statuses,
 * knockoff and payment dates as Long values, amount, line items and document metadata. Only
 * vendorCode and siteCode carry @NotNull.
 */
package com.dortavik.expense.invoicing.dto.payment;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.PaymentLineItemType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AdvanceEntityDTO {

  private String entityIdentifier;

  @NotNull
  private String vendorCode;
  @NotNull
  private String siteCode;
  private String gstin;

  private String poCode;

  private String vendorName;

  private String paymentIdentifier;

  private EstimateType type;

  private String expenseComponent;

  private ExpenseType expenseType;

  /**
   * Separate from status below, and the class does not keep the two in sync.
   */
  private EstimateStatus estimateStatus;

  private Long knockoffDate;
  private Long paymentDate;

  private BigDecimal amount;

  private EstimateStatus status;

  private PaymentLineItemType advanceType;

  private List<AdvanceLineItemDTO> advanceLineItemDTOList;

  private List<DocumentMetaDataDTO> documentHash;
}
