/*
 * Batch-level fuel summary: name, pump type, status as a key-label pair, timestamps, bill count,
 * bill and discount totals, and the card-balance and payment-sheet file records.
 */
package com.dortavik.expense.billing.dto.fuel;

import com.dortavik.expense.billing.dto.ExpenseFileDetailDTO;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FuelBatchDetailDTO {

  private String batchName;
  private String pumpType;
  private BookStatus.BookStatusDTO status;
  private Long statusChangeTimestamp;
  private Long paymentDate;
  private Long billCount;
  private BigDecimal totalBillAmount;
  private BigDecimal totalDiscountAmount;
  private ExpenseFileDetailDTO cardBalances;
  private ExpenseFileDetailDTO paymentSheet;

  /**
   * Sets only the count and the two totals; a null total becomes zero, so (3, null, 12.50) gives
   * totalBillAmount 0 and totalDiscountAmount 12.50. billCount is stored as given and can be null.
   */
  public FuelBatchDetailDTO(Long billCount, BigDecimal totalBillAmount,
      BigDecimal totalDiscountAmount) {
    this.billCount = billCount;
    this.totalBillAmount = totalBillAmount == null ? BigDecimal.ZERO : totalBillAmount;
    this.totalDiscountAmount = totalDiscountAmount == null ? BigDecimal.ZERO : totalDiscountAmount;
  }
}
