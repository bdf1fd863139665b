/*
 * Declares attendance operations keyed by vendor code, employee code, month, expense type, input
 * type and manpower charge type: reading single values, record lists and sheets, uploading sheets
 * or single entries, and producing downloadable content.
 */
package com.dortavik.expense.billing.service.fauji.impl;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.dto.fauji.AttendanceDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetExcelDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetUploadDTO;
import com.dortavik.expense.billing.entity.mysql.fauji.Attendance;
import com.dortavik.expense.billing.entity.mysql.fauji.AttendanceSheet;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface AttendanceService {

  /**
   * Yields one numeric value for a single month rather than the stored records.
   */
  BigDecimal getAttendance(String vendorCode, String employeeCode,
                           Integer month, ExpenseType expenseType, InputType inputType, ManpowerChargeType manpowerChargeType);

  AttendanceDTO getAttendance(AttendanceDTO attendanceDTO,
                              ExpenseType expenseType, ManpowerChargeType manpowerChargeType);

  /**
   * Covers a span bounded by fromMonth and toMonth instead of one month.
   */
  List<Attendance> getAttendance(String vendorCode, String employeeCode, Integer fromMonth, Integer toMonth,
                                 ExpenseType expenseType, InputType inputType, ManpowerChargeType manpowerChargeType);

  AttendanceSheet getAttendanceSheet(String vendorCode, String employeeCode, Integer month, ExpenseType expenseType, InputType
      inputType, ManpowerChargeType manpowerChargeType);

  AttendanceSheet uploadAttendanceSheet(AttendanceSheetUploadDTO attendanceSheetUploadDTO);

  void uploadAttendance(AttendanceDTO attendanceDTO);

  byte[] downloadAttendanceSheet(AttendanceSheetUploadDTO attendanceSheetUploadDTO);

  /**
   * Takes the month as Long, while the other lookups take Integer, so callers holding an Integer
   * must convert it.
   */
  String downloadUploadedAttendanceFile(ExpenseType expenseType, String employeeCode, String vendorCode, Long month,
                                        InputType inputType, ManpowerChargeType manpowerChargeType);

  /**
   * Turns an uploaded CSV file into Excel row objects linked to the given sheet id.
   */
  List<AttendanceSheetExcelDTO> convertCsvToRows(MultipartFile file, Long sheetId);

  /**
   * Takes no arguments, so the workbook bytes cannot depend on any caller's filters.
   */
  byte[] downloadAttendanceExcel();
}
