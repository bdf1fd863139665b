/*
 * Carries the changes recorded for one note component: each component holds a list of change
 * entries, and each entry holds old and new values per charge type.
 */
package com.dortavik.expense.invoicing.dto.notes;

import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ComponentChangeDetailDTO {

  private String componentCode;
  private ExpenseType expenseType;
  private BigDecimal changeAmount;
  /**
   * Starts as an empty list, so callers can append without a null check.
   */
  private List<ChangeDetailDTO> changes = new ArrayList<>(0);

  @Data
  public static class ChangeDetailDTO {

    private BigDecimal difference;
    private NoteType noteType;
    private Long updateTimestamp;
    List<ChargeDifference> chargeDifferences = new ArrayList<>(0);
  }

  @Data
  public static class ChargeDifference {

    private String chargeType;
    private BigDecimal oldCharge;
    private BigDecimal newCharge;
  }
}
