/*
 * Serves REST endpoints under /advance for listing, summarising, creating, viewing, approving and
 * rejecting advance entities, and hands every request to the injected AdvanceEntityService. The
 * list and summary handlers take the same optional filters, so one query string can fetch a page
 * and its matching totals. Approve and reject make the same service call with a different Action.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityContractDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityLiteDTO;
import com.dortavik.expense.invoicing.enums.Action;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.service.advance.AdvanceEntityService;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/advance")
public class AdvanceController {

  /**
   * This is the only collaborator: each handler forwards to it and returns or wraps its result,
   * and no handler checks ids, filters or status transitions itself.
   */
  @Autowired private AdvanceEntityService advanceEntityService;

  /**
   * The Authorization entry only documents a required header for Swagger and does not check it.
   * Repeated or comma-separated vendor-code and status values bind into the lists, and an unknown
   * status name fails enum conversion before the method runs.
   */
  @RequestMapping(value = "", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public PaginatedResponse<AdvanceEntityLiteDTO> get(
      @RequestParam(value = "vendor-code", required = false) List<String> vendorCodes,
      @RequestParam(value = "status", required = false) List<EstimateStatus> estimateStatuses,
      @RequestParam(value = "from", required = false) Long from,
      @RequestParam(value = "to", required = false) Long to,
      @RequestParam(value = "page-number", defaultValue = "1") int pageNumber,
      @RequestParam(value = "page-size", defaultValue = "10") int pageSize) {
    // Absent filters arrive as null because they are boxed or list types, while paging falls back
    // to defaults. For example, GET /advance?page-size=25 gives null vendorCodes,
    // estimateStatuses, from and to, with pageNumber 1 and pageSize 25.
    return advanceEntityService.getAdvanceEntities(
        vendorCodes, estimateStatuses, from, to, pageNumber, pageSize);
  }

  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<AdvanceEntityDTO> create(@Valid @RequestBody AdvanceEntityDTO advanceEntityDTO) {
    // @Valid runs bean validation on the body first, so a body that breaks its constraints never
    // reaches createEntity.
    return new Response<>(advanceEntityService.createEntity(advanceEntityDTO));
  }

  @RequestMapping(value = "/summary", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<Map<String, EstimateSummaryDTO>> getSummary(
      @RequestParam(value = "vendor-code", required = false) List<String> vendorCodes,
      @RequestParam(value = "status", required = false) List<EstimateStatus> estimateStatuses,
      @RequestParam(value = "from", required = false) Long from,
      @RequestParam(value = "to", required = false) Long to) {
    return new Response<>(
        advanceEntityService.getSummary(vendorCodes, estimateStatuses, from, to));
  }

  @RequestMapping(value = "/approve/{id}", method = RequestMethod.PUT)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public void approveEntity(@PathVariable("id") String id) {
    // This differs from rejectEntity only in the Action passed, and the void return gives an empty
    // body on success.
    advanceEntityService.changeStatus(id, Action.APPROVE);
  }

  @RequestMapping(value = "/reject/{id}", method = RequestMethod.PUT)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public void rejectEntity(@PathVariable("id") String id) {
    advanceEntityService.changeStatus(id, Action.REJECT);
  }

  /**
   * Spring prefers the literal /view/contract mapping over this template, so an id of exactly
   * "contract" is routed to the contract lookup.
   */
  @RequestMapping(value = "/view/{id}", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<AdvanceEntityDTO> getEntity(@PathVariable("id") String id) {
    return new Response<>(advanceEntityService.getEntity(id));
  }

  @RequestMapping(value = "/view/contract", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = "Authorization",
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<AdvanceEntityContractDTO> getEntityDetailsFromContract(
      @RequestParam("contract-code") String contractCode,
      @RequestParam("vendor-code") String vendorCode,
      @RequestParam("expense-type") ExpenseType expenseType) {
    // The arguments are passed in a different order than they are declared: expense type, then
    // contract code, then vendor code.
    return new Response<>(
        advanceEntityService.getEntityByContract(expenseType, contractCode, vendorCode));
  }
}
