/*
 * Lighter view of an advance entity with an id, vendor, expense types as strings, estimate type,
 * two statuses, knockoff date, and total and open amounts.
 */
package com.dortavik.expense.invoicing.dto.payment;

import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class AdvanceEntityLiteDTO {
  private String id;
  private String vendorCode;
  private List<String> expenseTypes;
  private String vendorName;
  private EstimateType type;
  private EstimateStatus estimateStatus;
  private Long knockoffDate;
  private BigDecimal totalAmount;
  /**
   * Set separately from totalAmount, because nothing in this class derives one from the other.
   */
  private BigDecimal openAmount;
  private EstimateStatus status;
}
