/*
 * Upload of an attendance sheet: expense type, vendor and OU codes, a from-to date range as Long
 * values, input and manpower charge types, and the Spring MultipartFile itself. Only the empty
 * constructor and setters exist, so every field starts null.
 */
package com.dortavik.expense.billing.dto.fauji;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.vms.enums.ExpenseType;

import lombok.Data;
import org.springframework.web.multipart.MultipartFile;

@Data
public class AttendanceSheetUploadDTO {

  private ExpenseType expenseType;
  private String vendorCode;
  private String ouCode;
  private Long fromDate;
  private Long toDate;
  private InputType inputType;
  private ManpowerChargeType manpowerChargeType;
  private MultipartFile file;
}
