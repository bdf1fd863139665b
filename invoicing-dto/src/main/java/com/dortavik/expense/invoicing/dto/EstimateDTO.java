/*
 * Carries one estimate record: vendor details, a linked invoice, status, billing period, pre-tax
 * amount with separate tax components and a total, timestamps, note and flag data, plus two keyed
 * maps. Lombok generates accessors, equals/hashCode and toString over every field, and both a
 * no-argument and an all-arguments constructor.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.InvoiceFlag;
import com.dortavik.expense.invoicing.enums.InvoiceType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class EstimateDTO {

  private String estimateNumber;
  private String vendorCode;
  private String vendorName;
  private InvoiceType invoiceType;
  private String invoiceId;
  private Long invoiceDate;
  private EstimateStatus status;
  private EstimateType estimateType;
  private ExpenseType expenseType;
  private Long billedFrom;
  private Long billedTo;
  private BigDecimal preTaxAmount;
  private BigDecimal igst;
  private BigDecimal cgst;
  private BigDecimal sgst;
  private BigDecimal ugst;
  private BigDecimal totalAmount;
  private Long estimateDate;
  private Long createdTimestamp;
  private Long dueDateTimestamp;
  private String createdBy;
  private String remarks;
  private String url;
  private Integer numberOfComponents;
  private String dortavikBillingAddress;
  private String vendorBillingAddress;
  private NoteType noteType;
  private String noteNumber;
  private String purchaseOrderCode;
  private InvoiceFlag flag;
  private String flagDisplayString;
  /**
   * Both maps start empty with zero initial capacity, but the all-arguments constructor or a
   * setter replaces them with whatever is passed, including null.
   */
  private Map<String, EntityActionLedgerDTO> statusToAction =  new HashMap<>(0);
  private Map<String, BigDecimal> subChargesSummationMap = new HashMap<>(0);
  
  /**
   * Sets only these three fields; every other field stays null, while the two maps keep their
   * empty initial values.
   */
  public EstimateDTO(String estimateNumber, Long estimateDate,
      EstimateStatus status) {
    this.estimateNumber = estimateNumber;
    this.estimateDate = estimateDate;
    this.status = status;
  }

}
