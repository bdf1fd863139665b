/*
 * Exposes the fuel expense book over REST under /fuel. It covers batch search, creation, lookup
 * and status changes; card-balance upload and download; payment-sheet, batch-file and report
 * downloads; event, bill and payment lookups by book code; and bill status changes. Each handler
 * hands its bound, validated inputs straight to one of three injected services. It then either
 * wraps the result in a Response envelope or, for byte downloads, returns the service's
 * ResponseEntity unchanged. Every handler is guarded by RoleUtils.validateBookRole on the Expense
 * header plus a VIEW, CREATE or EDIT action.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.FuelBillStatusChangeDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBatchDetailDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBillDetailDTO;
import com.dortavik.expense.billing.dto.fuel.FuelEventDetailDTO;
import com.dortavik.expense.billing.dto.fuel.PaymentDetailDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.service.fuel.FuelBatchDetailService;
import com.dortavik.expense.billing.service.fuel.FuelBillDetailService;
import com.dortavik.expense.billing.service.fuel.FuelEventDetailService;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/fuel")
@Validated
public class FuelBookController {

  /**
   * Handles the batch-level work: name search, show and create, lookup by batch name, status
   * changes, card-balance upload and download, the payment sheet, batch files and next-status
   * lists.
   */
  @Autowired
  private FuelBatchDetailService fuelBatchDetailService;

  /**
   * Serves bill and payment lookups by book code, the fuel book report and bill status changes.
   */
  @Autowired
  private FuelBillDetailService fuelBillDetailService;

  /**
   * Used only for the fueling-event lookup by book code.
   */
  @Autowired
  private FuelEventDetailService fuelEventDetailService;

  /**
   * The SpEL calls the static RoleUtils.validateBookRole with the bound Expense header and an
   * Action constant, and a false result denies the request before the body runs. #expenseType
   * refers to the parameter by name, so renaming that parameter on any handler breaks its guard.
   * The same guard recurs on every handler below, differing only in the Action.
   */
  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @GetMapping(value = "/batch/search")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<List<String>> getBatchDetails(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "pump-type") @Valid @Pattern(regexp = "[a-zA-Z0-9]*", message =
          "Invalid " +
              "request parameter: pump-type") final String pumpType,
      @RequestParam(name = "pattern") final String pattern
  ) {
    // The pump-type pattern uses *, so an empty pump type passes validation. The pattern parameter
    // has no format check and reaches the service as sent.
    return new Response<>(fuelBatchDetailService.getBatchNamesByPattern(pattern, pumpType));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @RequestMapping(
      value = "/batch/show/new",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<FuelBatchDetailDTO> showBatchDetails(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestBody
          ExpenseBookFilterDTO expenseBookFilterDTO
  ) {
    // This POST is guarded by VIEW. The filter body goes to showBatchDetail, while
    // createBatchDetails below sends the same DTO type to createBatchDetail under CREATE.
    return new Response<>(fuelBatchDetailService.showBatchDetail(expenseBookFilterDTO));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).CREATE ))")
  @RequestMapping(
      value = "/batch/create",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<FuelBatchDetailDTO> createBatchDetails(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestBody
          ExpenseBookFilterDTO expenseBookFilterDTO
  ) {
    // Same ExpenseBookFilterDTO body as showBatchDetails, but routed to createBatchDetail and
    // requiring the CREATE action.
    return new Response<>(fuelBatchDetailService.createBatchDetail(expenseBookFilterDTO));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @GetMapping(value = "/batch/get")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<FuelBatchDetailDTO> getBatchDetails(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "batch-name") @Valid @Pattern(regexp =
          "[a-zA-Z0-9]*-[0-9]{2}/[0-9]{2}/[0-9]{4}-[0-9]{5}", message = "Invalid request parameter: " +
          "" +
          "batch-name") final String batchName
  ) {
    // A batch name must be an alphanumeric prefix (possibly empty), a hyphen, a slash-separated
    // group of 2, 2 and 4 digits, a hyphen and exactly five digits. The same regex is repeated on
    // all four batch-name parameters in this class, so a format change has to be made in each
    // copy.
    return new Response<>(fuelBatchDetailService.getBatchByBatchName(batchName));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).CREATE ))")
  @PutMapping(value = "/batch/change-status")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<String> changeStatus(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "batch-name") @Valid @Pattern(regexp =
          "[a-zA-Z0-9]*-[0-9]{2}/[0-9]{2}/[0-9]{4}-[0-9]{5}", message = "Invalid request parameter: " +
          "" +
          "batch-name") final String batchName,
      @RequestParam(name = "status") final BookStatus toStatus
  ) {
    // Status changes require CREATE, not EDIT. This endpoint always passes Boolean.TRUE as the
    // third argument, and the String the service returns is wrapped as-is. toStatus is bound from
    // the status parameter by enum constant name, so an unknown name fails binding before this
    // line.
    return new Response<>(fuelBatchDetailService.changeStatus(batchName, toStatus, Boolean.TRUE));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/event/{book-code}",
      method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<FuelEventDetailDTO> getFuelingEventByCode(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @PathVariable(name = "book-code") @Valid @Pattern(regexp =
          "^[A-Za-z0-9_-]+$", message = "Invalid request parameter: book-code") final String bookCode
  ) {
    // A book code must be one or more letters, digits, underscores or hyphens. The ^ and $ anchors
    // with + reject empty codes and anything with spaces or slashes. The event, bill and payment
    // lookups share this check.
    return new Response<>(fuelEventDetailService.getByBookCode(bookCode));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/bill/{book-code}",
      method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<FuelBillDetailDTO> getFuelBillDetailByCode(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @PathVariable(name = "book-code") @Valid @Pattern(regexp =
          "^[A-Za-z0-9_-]+$", message = "Invalid request parameter: book-code") final String bookCode
  ) {
    // The bill lookup goes through fuelBillDetailService with the validated code.
    return new Response<>(fuelBillDetailService.getFuelBillByBookCode(bookCode));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/payment/{book-code}",
      method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<PaymentDetailDTO> getFuelPaymentDetailByCode(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @PathVariable(name = "book-code") @Valid @Pattern(regexp =
          "^[A-Za-z0-9_-]+$", message = "Invalid request parameter: book-code") final String bookCode
  ) {
    // Payment details are also fetched through fuelBillDetailService rather than a
    // payment-specific service.
    return new Response<>(fuelBillDetailService.getPaymentByBookCode(bookCode));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).CREATE ))")
  @RequestMapping(
      value = "/card-balances/upload",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<ImportLog> uploadCardBalances(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "batch-name") @Valid @Pattern(regexp =
          "[a-zA-Z0-9]*-[0-9]{2}/[0-9]{2}/[0-9]{4}-[0-9]{5}", message = "Invalid request parameter: " +
          "" +
          "batch-name") final String batchName,
      @RequestParam(name = "upload-file") final MultipartFile uploadFile
  ) {
    // Multipart POST with the file under upload-file, tied to a validated batch name. It requires
    // CREATE, and the ImportLog the service returns is wrapped like other responses.
    return new Response<>(fuelBatchDetailService.uploadCardDetails(batchName, uploadFile));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @GetMapping(
      value = "/card-balances/download")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public ResponseEntity<byte[]> downloadCardNumbers(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "pump-type") @Valid @Pattern(regexp = "[a-zA-Z0-9]*", message =
          "Invalid " +
              "request parameter: pump-type") final String pumpType
  ) {
    // The service's ResponseEntity is returned unwrapped, so the service decides the status,
    // headers and content type of the byte download, and no Response envelope is added.
    return fuelBatchDetailService.downloadCardDetails(pumpType);
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @GetMapping(
      value = "/payment-sheet/download")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public ResponseEntity<byte[]> downloadPaymentSheet(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "batch-name") @Valid @Pattern(regexp =
          "[a-zA-Z0-9]*-[0-9]{2}/[0-9]{2}/[0-9]{4}-[0-9]{5}", message = "Invalid request parameter: " +
          "" +
          "batch-name") final String batchName
  ) {
    // Same pass-through as downloadCardNumbers, but keyed by a validated batch name instead of a
    // pump type.
    return fuelBatchDetailService.downloadPaymentSheet(batchName);
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @GetMapping(
      value = "/payment/status")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<List<BookStatus.BookStatusDTO>> nextBatchStatus(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "from-status") final BookStatus fromStatus
  ) {
    // Returns the statuses the service reports as reachable from fromStatus, as BookStatusDTO
    // entries. fromStatus is bound by enum name, like toStatus in changeStatus.
    return new Response<>(fuelBatchDetailService.getNextBatchStatus(fromStatus));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @GetMapping(
      value = "/batch-file/download")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public ResponseEntity<byte[]> downloadBatchFile(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestParam(name = "file-hash") final String fileHash
  ) {
    // file-hash carries no pattern check, so whatever string the client sends reaches
    // downloadBatchFiles.
    return fuelBatchDetailService.downloadBatchFiles(fileHash);
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/fuel-book/report",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public ResponseEntity<byte[]> downloadFuelBookReport(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestBody
          ExpenseBookFilterDTO expenseBookFilterDTO) {
    // POST so the filter can travel in a body. The report bytes come back through the service's
    // own ResponseEntity.
    return fuelBillDetailService.fuelBookReport(expenseBookFilterDTO);
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
          + ".expense.billing.enums.Action).EDIT ))")
  @RequestMapping(value = "/fuel-book/statusChange",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<Boolean> statusChange(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @RequestBody
          FuelBillStatusChangeDTO statusChangeDTO) {
    // Guarded by EDIT. Any value the service returns is discarded, and true is sent whenever the
    // call completes without throwing, so a failure surfaces as an exception and never as false.
    fuelBillDetailService.statusChange(statusChangeDTO);
    return new Response<>(true);
  }
}
