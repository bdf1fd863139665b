/*
 * One attendance value per date: a Long date and a BigDecimal attendance, which can hold
 * fractional values.
 */
package com.dortavik.expense.billing.dto.fauji;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttendanceSheetExcelDTO {

  private Long date;
  private BigDecimal attendance;
}
