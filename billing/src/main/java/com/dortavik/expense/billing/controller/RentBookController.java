/*
 * Handles rent books under six base paths, one for each rent kind, so the same handlers serve
 * every listed rent type and the Expense header tells which one applies. Reads go to
 * RentBookService or RentBillingTermService, while invoice and adjustment posts by book code go to
 * the shared ExpenseService. Most handlers are gated by RoleUtils.validateBookRole with the header
 * expense type. The contract and OU lookups use anyRentRoleBook instead, which receives only the
 * action. Several read handlers use the header only for that check and do not pass it on.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.dto.rent.PossessionDateInputDTO;
import com.dortavik.expense.billing.dto.rent.RentAdjustmentChargePostDTO;
import com.dortavik.expense.billing.dto.rent.RentBookFixedChargeDTO;
import com.dortavik.expense.billing.dto.rent.OuDetailDTO;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.rent.RentBillingTermService;
import com.dortavik.expense.billing.service.rent.RentBookService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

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
@RequestMapping({"rent", "/office_rent", "/residential_rent", "/parking_rent", "/equipment_rent", "/maintenance_rent"})
public class RentBookController {

  // Serves book reads, adjustment posting by filter and the contract search.
  @Autowired
  private RentBookService rentBookService;
  // Write side for adjustment charges and billing addresses, which is also used by the RLH feeder
  // controller.
  @Autowired
  private ExpenseService expenseService;
  // Covers possession dates, contract details by OU code and OU details by contract code.
  @Autowired
  private RentBillingTermService rentBillingTermService;

  /**
   * Post the adjustment charge details.
   *
   * @param rentAdjustmentChargePostDTO
   */
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW )")
  @RequestMapping(value = "/adjustment-charge/post-filter", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postAdjustmentChargeByFilter(@RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody @Valid RentAdjustmentChargePostDTO rentAdjustmentChargePostDTO) {
    // The header expense type overwrites whatever the body's filter carried, so the service always
    // runs the filter under the type that passed the role check. If the body has no filter object,
    // this line throws a NullPointerException before anything is posted.
    rentAdjustmentChargePostDTO.getExpenseBookFilterDTO().setExpenseType(expenseType);
    rentBookService.postAdjustmentChargesByFilter(rentAdjustmentChargePostDTO);
  }

  /**
   * Post the adjustment charge details.
   *
   * @param adjustmentChargeListDTO
   */
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik.expense.billing.enums.Action).ADJUSTMENT )")
  @RequestMapping(value = "/adjustment-charge/", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postAdjustmentChargesById(@RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody @Valid AdjustmentChargeListDTO adjustmentChargeListDTO) {
    // The expense type sent to the service is derived from the book code by
    // CommonUtils.getExpenseTypeFromCode. The header is not used for it and here serves only the
    // role check for the ADJUSTMENT action.
    expenseService.postAdjustmentCharges(CommonUtils.getExpenseTypeFromCode(adjustmentChargeListDTO.getBookCode()), adjustmentChargeListDTO);
  }

  /**
   * Post the invoice details.
   *
   * @param billingAddressDetailDTO
   */
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW )")
  @RequestMapping(value = "/invoice-details", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postInvoiceDetailById(@RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody @Valid BillingAddressDetailDTO billingAddressDetailDTO) {
    // Follows the same split as the adjustment post: the role check uses the header type with
    // VIEW, and posting uses the type derived from the book code.
    expenseService.postBillingAddressDetail(CommonUtils.getExpenseTypeFromCode(billingAddressDetailDTO.getBookCode()), billingAddressDetailDTO);
  }

  /**
   * Get the invoice details.
   *
   * @param expenseType
   * @param bookCode
   * @return Response
   */
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW )")
  @RequestMapping(value = "/invoice-details/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<BillingAddressDetailDTO> getInvoiceDetailById(@RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    // The header is used only by the role check; the billing address is looked up by book code
    // alone.
    return new Response<>(rentBookService.getRentBookBillingAddressDTO(bookCode));
  }

  /**
   * Processes the possession date input.
   *
   * @param possessionDateInputDTO
   */
  @RequestMapping(value = "/possession-date", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postAdjustmentChargesById(@RequestBody @Valid PossessionDateInputDTO possessionDateInputDTO) {
    // This method shares its Java name with the adjustment post above but is a separate overload,
    // mapped to /possession-date and told apart by its parameter type. The validated body is
    // handed unchanged to inputPossessionDate.
    rentBillingTermService.inputPossessionDate(possessionDateInputDTO);
  }

  /**
   * Get the fixed charge details.
   *
   * @param expenseType
   * @param bookCode
   * @return Response
   */
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW )")
  @RequestMapping(value = "/fixed-charge/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<RentBookFixedChargeDTO> getFixedChargeByCode(@RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    // Fixed charges are fetched by book code alone; the header only gates access.
    return new Response<>(rentBookService.getFixedCharges(bookCode));
  }

  /**
   * Get the adjustment charge details.
   *
   * @param expenseType
   * @param bookCode
   * @return Response
   */
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole( #expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW )")
  @RequestMapping(value = "/adjustment-charge/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<AdjustmentChargeListDTO> getAdjustmentChargeByCode(@RequestHeader(name = "Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    // Adjustment charges are fetched by book code alone, whereas the partner controller's
    // equivalent also passes the expense type.
    return new Response<>(rentBookService.getAdjustmentCharges(bookCode));
  }

  // anyRentRoleBook receives only the VIEW action, not the header. The header is still required
  // here and is forwarded to the service together with the OU code.
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).anyRentRoleBook(T(com.dortavik.expense.billing.enums.Action).VIEW )")
  @RequestMapping(value = "/contract-details/{ou-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<PossessionDateInputDTO> getContractDetailsByOUCode(@RequestHeader(name = "Expense")  ExpenseType expenseType,
      @PathVariable(name = "ou-code") String ouCode) {
    return new Response<>(rentBillingTermService.getContractDetailLiteDTO(ouCode, expenseType));
  }

  // Given a contract code, this returns OU details; no Expense header is read.
  @PreAuthorize("T(com.dortavik.expense.billing.utils.RoleUtils).anyRentRoleBook(T(com.dortavik.expense.billing.enums.Action).VIEW )")
  @RequestMapping(value = "/ou-details/{contract-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<OuDetailDTO> getOuDetailsByOUCode(@PathVariable(name = "contract-code") String contractCode) {
    return new Response<>(rentBillingTermService.getOuDetail(contractCode));
  }

  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/check-contracts", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<String>> getExpenseBookByFilters(@RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody ExpenseBookFilterDTO expenseBookFilterDTO) {
    // The body goes to the service as sent. Unlike post-filter, the header expense type is not
    // copied into the filter, and no @Valid is applied.
    return new Response<>(rentBookService.getDistinctContractByFilters(expenseBookFilterDTO));
  }
}
