/*
 * Serves partner and rider book reads under the two base paths /bp and /rp, plus a consignment
 * lookup and a minimum guarantee setting. Each handler only binds request data, calls one service
 * and wraps what comes back in a Response, so the business rules live in the three injected
 * services. The book handlers read the expense type from the Expense header, which Spring converts
 * to the ExpenseType enum, and RoleUtils.validateBookRole checks that same value for the VIEW
 * action before the method body runs.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.ConsignmentDetailsDTO;
import com.dortavik.expense.billing.dto.partner.MinimumGuaranteeDetailDTO;
import com.dortavik.expense.billing.dto.partner.PartnerChargeDetailDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/bp", "/rp"})
public class PartnerBookController {

  // Handles every book-level read here (adjustment charges, billing address, section charges,
  // minimum guarantee), and each call receives the header expense type together with the book
  // code.
  @Autowired
  private PartnerBookService service;
  // Used only by setMinimumGuarantee.
  @Autowired
  private PartnerBillingTermService billingTermService;

  // Used only by the consignment endpoint, which needs no expense type.
  @Autowired
  private ConsignmentDetailService consignmentDetailService;

  /**
   * Get the adjustment charge details.
   *
   * @param expenseType
   * @param bookCode
   * @return Response
   */
  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/adjustment-charge/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<AdjustmentChargeListDTO> getAdjustmentChargeByCode(@RequestHeader("Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    // The header value is forwarded as is rather than derived from the book code, so the service
    // sees the same expense type that passed the role check.
    return new Response<>(service.getAdjustmentCharges(expenseType, bookCode));
  }

  /**
   * Get the invoice details.
   *
   * @param expenseType
   * @param bookCode
   * @return Response
   */
  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/invoice-details/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<BillingAddressDetailDTO> getInvoiceDetailById(@RequestHeader("Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    return new Response<>(service.getBookBillingAddressDTO(expenseType, bookCode));
  }

  /**
   * Get the charge details of the given section.
   *
   * @param expenseType
   * @param sectionHeader
   * @param bookCode
   * @return Response
   */
  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/{section-header}/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<PartnerChargeDetailDTO>> getFixedChargeByCode(@RequestHeader("Expense") ExpenseType expenseType,
      @PathVariable(name = "section-header") BookDetailSectionHeader sectionHeader,
      @PathVariable(name = "book-code") String bookCode) {
    // The pattern /{section-header}/{book-code} would also match adjustment-charge,
    // invoice-details, minimum-guarantee and consignment-details paths, but Spring prefers
    // mappings with literal segments, so those reach their own handlers. Any other first segment
    // must name a BookDetailSectionHeader constant, or conversion fails and the request is
    // rejected before this line.
    return new Response<>(service.getChargeDetailsByBookCode(expenseType, sectionHeader, bookCode));
  }

  /**
   * Get Minimum Guarantee details associated with partner/rider book.
   *
   * @param expenseType
   * @param bookCode
   * @return Response
   */
  @PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
  @RequestMapping(value = "/minimum-guarantee/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<MinimumGuaranteeDetailDTO> getMinimumGuaranteeDetails(@RequestHeader("Expense") ExpenseType expenseType,
      @PathVariable(name = "book-code") String bookCode) {
    return new Response<>(service.getMinimumGuaranteeDetails(expenseType, bookCode));
  }

  // The consignment note number from the path is the only input; no Expense header is read.
  @RequestMapping(value = "/consignment-details/{cnote}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<ConsignmentDetailsDTO> getConsignmentDetails(@PathVariable(name = "cnote") String cnote) {
    return new Response<>(consignmentDetailService.getConsignmentDetailsForPartner(cnote));
  }

  // The trailing slash keeps this path apart from /minimum-guarantee/{book-code}. All four query
  // parameters and the header are required, so a missing one, or a duration that is not a Duration
  // constant, stops the request before the service call.
  @RequestMapping(value = "/minimum-guarantee/", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response setMinimumGuarantee(@RequestParam(name = "duration") Duration duration,
      @RequestParam(name = "duration-id") Integer durationId,
      @RequestParam(name = "vendor-code") String vendorCode,
      @RequestParam(name = "ou-code") String ouCode,
      @RequestHeader("Expense") ExpenseType expenseType) {
    // The service returns nothing, so the handler answers with an empty Response once the call
    // completes without an exception.
    billingTermService.setMinimumGuaranteeAllowed(duration, durationId, vendorCode, ouCode, expenseType);
    return new Response();
  }
}
