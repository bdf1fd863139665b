/*
 * Exposes the attendance endpoints under /attendance, mostly thin wrappers that pack request data
 * into DTOs and hand them to services. Where the expense type is optional, a missing value becomes
 * FAUJI before routing. FAUJI work goes to FaujiBookService, SECURITY and HOUSEKEEPING go to
 * ManpowerBookService, and any other type is accepted without either service being called. Sheet
 * conversion, template and sheet downloads, and attendance lookups go to AttendanceService.
 * Fetching a previously uploaded file first asks AttendanceService for a storage key and then
 * reads the file through ImportJobService.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.dto.fauji.AttendanceDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceResponseDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetUploadDTO;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
import com.dortavik.expense.billing.service.fauji.impl.AttendanceService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookService;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/attendance")
public class AttendanceController {

  @Autowired
  private FaujiBookService faujiBookService;

  @Autowired
  private ManpowerBookService manpowerBookService;

  @Autowired
  private AttendanceService attendanceService;

  @Autowired
  private ImportJobService importJobService;

  @PostMapping(value = "/upload/sheet")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void uploadAttendanceSheet(@RequestParam(name = "file") MultipartFile file,
      @RequestParam(name = "vendor-code") String vendorCode,
      @RequestParam(name = "ou-code") String ouCode,
      @RequestParam(name = "expense-type", required = false) ExpenseType expenseType,
      @RequestParam(name = "charge-type", required = false) ManpowerChargeType chargeType,
      @RequestParam(value = "input-type", defaultValue = "ATTENDANCE") InputType inputType,
      @RequestParam(name = "from-date") Long fromDate, @RequestParam(name = "to-date") Long toDate) {
    AttendanceSheetUploadDTO attendanceSheetUploadDTO = new AttendanceSheetUploadDTO();
    attendanceSheetUploadDTO.setFile(file);
    attendanceSheetUploadDTO.setOuCode(ouCode);
    attendanceSheetUploadDTO.setVendorCode(vendorCode);
    attendanceSheetUploadDTO.setFromDate(fromDate);
    attendanceSheetUploadDTO.setToDate(toDate);
    attendanceSheetUploadDTO.setInputType(inputType);
    attendanceSheetUploadDTO.setManpowerChargeType(chargeType);
    // The default is written into the DTO itself, so the book service also sees FAUJI rather than
    // null.
    attendanceSheetUploadDTO.setExpenseType(expenseType == null ? ExpenseType.FAUJI : expenseType);
    if (attendanceSheetUploadDTO.getExpenseType().equals(ExpenseType.FAUJI)) {
      faujiBookService.uploadAttendanceSheet(attendanceSheetUploadDTO);
    } else if (attendanceSheetUploadDTO.getExpenseType().equals(ExpenseType.SECURITY) ||
        attendanceSheetUploadDTO.getExpenseType().equals(ExpenseType.HOUSEKEEPING)) {
      manpowerBookService.uploadAttendanceSheet(attendanceSheetUploadDTO);
    }

  }

  @PostMapping(value = "/upload/convert")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<AttendanceResponseDTO> convertExcel(
      @RequestParam(name = "file") MultipartFile file,
      @RequestParam(name = "month", required = false) Long month) {
    // The status is fixed at "SUCCESS", so a conversion failure can only reach the caller as an
    // exception from convertCsvToRows. month is optional and is passed on as null when omitted.
    return new Response<>(AttendanceResponseDTO.builder()
        .mothlyAttendance(attendanceService.convertCsvToRows(file, month)).status("SUCCESS")
        .build());
  }

  @PostMapping(value = "/download/convert")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<byte[]> downloadExcel() {
    // Takes no input; the service supplies the workbook bytes, which are returned inside the
    // Response wrapper.
    return new Response<>(attendanceService.downloadAttendanceExcel());
  }


  @PostMapping(value = "/get")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<AttendanceDTO> getAttendance(
      @RequestParam(name = "expense-type", required = false) ExpenseType expenseType,
      @RequestBody @Valid AttendanceDTO attendanceDTO) {
    // The query parameter, or FAUJI when it is absent, overrides whatever expense type the request
    // body carried, while the charge type still comes from the body.
    ExpenseType actualExpense = expenseType == null ? ExpenseType.FAUJI : expenseType;
    attendanceDTO.setExpenseType(actualExpense);
    return new Response<>(attendanceService
        .getAttendance(attendanceDTO, actualExpense, attendanceDTO.getChargeType()));
  }

  @PostMapping(value = "")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postAttendance(
      @RequestParam(name = "expense-type", required = false) ExpenseType expenseType,
      @RequestBody @Valid AttendanceDTO attendanceDTO) {
    ExpenseType actualExpense = expenseType == null ? ExpenseType.FAUJI : expenseType;
    attendanceDTO.setExpenseType(actualExpense);
    // Same routing as uploadAttendanceSheet: FAUJI and the two manpower types reach a service, and
    // any other type ends without a call or an error.
    if (attendanceDTO.getExpenseType().equals(ExpenseType.FAUJI)) {
      faujiBookService.uploadAttendance(attendanceDTO);
    } else if (attendanceDTO.getExpenseType().equals(ExpenseType.SECURITY) ||
        attendanceDTO.getExpenseType().equals(ExpenseType.HOUSEKEEPING)) {
      manpowerBookService.uploadAttendance(attendanceDTO);
    }
  }


  @PostMapping(value = "/download/sheet")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<byte[]> downloadAttendanceSheet(
      @RequestBody @Valid AttendanceSheetUploadDTO attendanceSheetUploadDTO) {
    // @Valid makes Spring reject the body with a validation error before the service is called
    // when its constraints fail.
    return new Response<>(attendanceService.downloadAttendanceSheet(attendanceSheetUploadDTO));
  }

  @GetMapping(value = "/download/import-file")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<byte[]> downloadAttendanceUpload(
      @RequestParam(name = "expense-type", required = false) ExpenseType expenseType,
      @RequestParam("vendor") String vendor,
      @RequestParam(value = "manpower-charge-type", required = false) ManpowerChargeType manpowerChargeType,
      @RequestParam("ou") String ou,
      @RequestParam(value = "input-type", defaultValue = "ATTENDANCE") InputType inputType,
      @RequestParam("time") Long time) {
    // Unlike the other endpoints, expenseType is not defaulted here and reaches the service as
    // null when omitted. The returned key is then used to load the stored file, and only the body
    // of that result is sent back.
    String fileKey = attendanceService
        .downloadUploadedAttendanceFile(expenseType, vendor, ou, time, inputType,
            manpowerChargeType);
    return new Response<>(importJobService.getImportLogFile(fileKey).getBody());
  }

}
