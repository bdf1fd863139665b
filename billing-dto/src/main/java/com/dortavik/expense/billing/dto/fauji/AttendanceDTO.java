/*
 * Monthly attendance input for one vendor and OU: expense type, month as a Long, input and charge
 * types, a file key, and day-level AttendanceSheetExcelDTO rows. It holds the rows as a list,
 * while AttendanceSheetUploadDTO holds a raw MultipartFile and a from-to range instead of one
 * month.
 */
package com.dortavik.expense.billing.dto.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttendanceDTO {

  private ExpenseType expenseType;
  private String vendorCode;
  private String ouCode;
  private Long month;
  private InputType inputType;
  private ManpowerChargeType chargeType;
  private String fileKey;
  private List<AttendanceSheetExcelDTO> monthlyAttendance;
}
