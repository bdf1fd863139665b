/*
 * Serves the Fauji book endpoints under /fauji. Reads of a book's adjustment charges, invoice
 * (billing address) detail and fixed charges go through FaujiBookService, while writes of
 * adjustment charges and billing address detail go through the shared ExpenseService. Every
 * endpoint reads the Expense header and uses it in its @PreAuthorize call to
 * RoleUtils.validateBookRole. The reads then pass only the book code, and both writes pass
 * ExpenseType.FAUJI instead of the header value. Posting adjustments needs the ADJUSTMENT action,
 * while every other endpoint, including the invoice-details post, needs VIEW.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookFixedChargeDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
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
@RequestMapping(value = "/fauji")
public class FaujiController {

  /**
   * Backs the three read endpoints, each looked up by book code alone.
   */
  @Autowired private FaujiBookService faujiBookService;
  /**
   * Used here only by the two POST endpoints, which always pass a fixed FAUJI type.
   */
  @Autowired private ExpenseService expenseService;

  @PreAuthorize( "(T(com.dortavik.expense.billing.utils.RoleUtils)"
      + ".validateBookRole( #expenseType , T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(method = RequestMethod.GET, value = "/adjustment-charge/{book-code}")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<AdjustmentChargeListDTO> getAdjustmentChargeByCode(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    // The header only feeds the role check, and the lookup uses the book code alone. GET
    // /fauji/adjustment-charge/B1 returns B1's charges under whichever Expense header passed the
    // check.
    return new Response<>(faujiBookService.getAdjustmentCharges(bookCode));
  }

  /**
   * This write requires the ADJUSTMENT action from validateBookRole for the header's expense type,
   * not VIEW as the reads do.
   */
  @RequestMapping(value = "/adjustment-charge/", method = RequestMethod.POST)
  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils)"
      + ".validateBookRole( #expenseType , T(com.dortavik.expense.billing.enums.Action).ADJUSTMENT ))")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postAdjustmentChargesById(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody @Valid AdjustmentChargeListDTO adjustmentChargeListDTO) {
    // The service always receives ExpenseType.FAUJI, so the header changes only which role is
    // checked, not how the charges are posted.
    expenseService.postAdjustmentCharges(ExpenseType.FAUJI ,  adjustmentChargeListDTO);
  }

  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole"
      + "( #expenseType , T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/invoice-details", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postInvoiceDetailById(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody @Valid BillingAddressDetailDTO billingAddressDetailDTO) {
    // @Valid runs first; the detail is then posted as FAUJI, and this write is gated only by the
    // VIEW check.
    expenseService.postBillingAddressDetail(ExpenseType.FAUJI, billingAddressDetailDTO);
  }

  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole"
      + "( #expenseType , T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(method = RequestMethod.GET, value = "/invoice-details/{book-code}")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<BillingAddressDetailDTO> getInvoiceDetailById(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    // Returns the book's billing address detail in the same DTO shape that the invoice-details
    // POST accepts.
    return new Response<>(
        faujiBookService.getFaujiBookBillingAddressDTO(bookCode));
  }

  @PreAuthorize( "(T(com.dortavik.expense.billing.utils.RoleUtils)"
        + ".validateBookRole( #expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(method = RequestMethod.GET, value = "/fixed-charge/{book-code}")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
        required = true, dataType = "string", paramType = "header")
  public Response<FaujiBookFixedChargeDTO> getFixedChargeByCode(
        @RequestHeader(name = "Expense") ExpenseType expenseType,
        @PathVariable(name = "book-code") String bookCode) {
    // Reads fixed charges by book code alone and wraps them in a Response like the other reads.
    return new Response<>(faujiBookService.getFixedCharges(bookCode));
  }
}
