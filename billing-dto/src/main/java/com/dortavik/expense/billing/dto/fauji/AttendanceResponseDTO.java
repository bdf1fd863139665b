/*
 * Returns a status string with attendance rows; the list field is named mothlyAttendance, so its
 * accessors are getMothlyAttendance and setMothlyAttendance.
 */
package com.dortavik.expense.billing.dto.fauji;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttendanceResponseDTO {

  private String status;
  private List<AttendanceSheetExcelDTO> mothlyAttendance;
}
