/*
 * Exposes REST endpoints under /security that read and write a book's adjustment charges, invoice
 * billing address and fixed charges. Reads go to ManpowerBookService and writes go to
 * ExpenseService. Every call passes ExpenseType.SECURITY to the service, whatever the request
 * holds. The Expense header is used only by each @PreAuthorize expression, which asks
 * RoleUtils.validateBookRole whether the caller may perform the named Action on that expense type
 * before the method body runs.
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/security")
public class SecurityController {

  /**
   * Serves the three GET endpoints, each keyed by the book-code path segment.
   */
  @Autowired
  private ManpowerBookService service;

  /**
   * Serves the two POST endpoints, which store adjustment charges and billing address details.
   */
  @Autowired
  private ExpenseService expenseService;

  /**
   * Spring evaluates this SpEL before the method runs. If validateBookRole returns false, the
   * request is rejected and the service is never reached. The book code is passed on unchanged as
   * the lookup key.
   */
  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, "
      + "T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/adjustment-charge/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<AdjustmentChargeListDTO> getAdjustmentChargeByCode(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {

    return new Response<>(
        service.getAdjustmentCharges(ExpenseType.SECURITY, bookCode));
  }

  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, "
      + "T(com.dortavik.expense.billing.enums.Action).ADJUSTMENT ))")
  @RequestMapping(value = "/adjustment-charge/", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postAdjustmentChargesById(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody @Valid AdjustmentChargeListDTO adjustmentChargeListDTO) {

    // The method returns void, so a successful write answers with an empty body and no Response
    // envelope.
    expenseService.postAdjustmentCharges(ExpenseType.SECURITY, adjustmentChargeListDTO);
  }

  /**
   * The body is validated in the same way as the adjustment POST, then forwarded to ExpenseService
   * with the SECURITY type.
   */
  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, "
      + "T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/invoice-details", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postInvoiceDetailById(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody @Valid BillingAddressDetailDTO billingAddressDetailDTO) {

    expenseService.postBillingAddressDetail(ExpenseType.SECURITY,
        billingAddressDetailDTO);
  }

  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, "
      + "T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/invoice-details/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<BillingAddressDetailDTO> getInvoiceDetailById(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {

    // The service result is wrapped in the shared Response envelope, in the same way as the other
    // two GET endpoints.
    return new Response<>(
        service.getBookBillingAddressDTO(ExpenseType.SECURITY, bookCode));
  }

  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, "
      + "T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/fixed-charge/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<FaujiBookFixedChargeDTO> getFixedChargeByCode(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {

    return new Response<>(
        service.getFixedCharges(ExpenseType.SECURITY, bookCode));
  }
}
