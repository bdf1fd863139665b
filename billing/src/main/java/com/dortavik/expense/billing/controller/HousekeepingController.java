/*
 * Serves housekeeping expense books under /housekeeping. It reads adjustment charges, invoice
 * (billing address) details and fixed charges by book code, and posts adjustment charges and
 * invoice details. The Expense header feeds only each RoleUtils.validateBookRole guard; every
 * service call passes ExpenseType.HOUSEKEEPING itself, so the header's value never reaches the
 * services. Reads go through ManpowerBookService and writes through ExpenseService.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookFixedChargeDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookService;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller class to handle all requests related to Housekeeping Expenses
 */
@RestController
@RequestMapping("/housekeeping")
public class HousekeepingController {

  /**
   * Answers the three read endpoints below, each called with ExpenseType.HOUSEKEEPING.
   */
  @Autowired
  private ManpowerBookService service;

  /**
   * Receives the two write operations, adjustment charges and billing address details.
   */
  @Autowired
  private ExpenseService expenseService;

  @RequestMapping(
      value = "/adjustment-charge/{book-code}",
      method = RequestMethod.GET)
  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik" +
      ".expense.billing.enums.Action).VIEW ))")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<AdjustmentChargeListDTO> getAdjustmentChargeByCode(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @PathVariable(name = "book-code")
          String bookCode
  ) {
    // bookCode is passed on unchecked, since this class has no @Validated and its path variables
    // carry no @Pattern.
    return new Response<>(service.getAdjustmentCharges(ExpenseType.HOUSEKEEPING, bookCode));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik"
      + ".expense.billing.enums" + ".Action).ADJUSTMENT ))")
  @RequestMapping(value = "/adjustment-charge/",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public void postAdjustmentChargesById(
      @RequestHeader(
          name = "Expense") final ExpenseType expenseType,
      @RequestBody
          @Valid AdjustmentChargeListDTO adjustmentChargeListDTO
  ) {
    // Posting adjustments requires the ADJUSTMENT action. @Valid on the body makes Spring MVC
    // validate the DTO before this method runs, and a failure rejects the request. The method
    // returns void, so success yields an empty body rather than a Response envelope.
    expenseService
        .postAdjustmentCharges(ExpenseType.HOUSEKEEPING, adjustmentChargeListDTO);
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik" +
      ".expense.billing.enums.Action).VIEW ))")
  @RequestMapping(
      value = "/invoice-details",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public void postInvoiceDetailById(
      @RequestHeader(
          name = "Expense") final ExpenseType expenseType,
      @RequestBody @Valid
          BillingAddressDetailDTO billingAddressDetailDTO
  ) {
    // This write is guarded by VIEW rather than ADJUSTMENT. Like the adjustment post, its body is
    // bean-validated through @Valid and success returns an empty body.
    expenseService.postBillingAddressDetail(ExpenseType.HOUSEKEEPING, billingAddressDetailDTO);
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik" +
      ".expense.billing.enums.Action).VIEW ))")
  @RequestMapping(
      value = "/invoice-details/{book-code}",
      method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<BillingAddressDetailDTO> getInvoiceDetailById(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @PathVariable(name = "book-code")
          String bookCode
  ) {
    // Returns the billing address detail the service builds for bookCode under HOUSEKEEPING,
    // wrapped in Response.
    return new Response<>(service.getBookBillingAddressDTO(ExpenseType.HOUSEKEEPING, bookCode));
  }

  @PreAuthorize(
      "(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik" +
      ".expense.billing.enums.Action).VIEW ))")
  @GetMapping(
      value = "/fixed-charge/{book-code}")
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<FaujiBookFixedChargeDTO> getFixedChargeByCode(
      @RequestHeader(name = "Expense") final ExpenseType expenseType,
      @PathVariable(name = "book-code")
          String bookCode
  ) {
    // Fixed charges are returned as a FaujiBookFixedChargeDTO, the same DTO type from the fauji
    // package, here filled for HOUSEKEEPING.
    return new Response<>(service.getFixedCharges(ExpenseType.HOUSEKEEPING, bookCode));
  }
}
