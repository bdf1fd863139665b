/*
 * Describes one matching record with its invoice, estimate, upload and flag details; Lombok
 * supplies getters, setters, both constructors and a builder that fills the all-args constructor.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.InvoiceType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MatchingResponseDTO {
  private Long matchingId;
  private String invoiceId;
  private Long invoiceDate;
  private InvoiceType invoiceType;
  private NoteType noteType;
  private ExpenseType expenseType;
  private String entityIdentifier;
  private EstimateType estimateType;
  private String uploadedBy;
  private Long uploadedAt;
  /**
   * As a boxed Boolean, Lombok names its accessors getIsFlagged and setIsFlagged, not isFlagged.
   */
  private Boolean isFlagged;
  private EstimateMatchingStatus matchingStatus;
}
