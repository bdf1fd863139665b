/*
 * Exposes estimate endpoints under /estimate for unbilled components, auto-invoicing and
 * note-approval provisions. Every endpoint except the bulk provision requires the "Expense"
 * header, which Spring converts to ExpenseType; a request without it is rejected before any
 * service call. Component and auto-invoicing calls go to the EstimateService bean named
 * "defaultEstimateServiceImpl", and provision calls go to ProvisionService. The controller itself
 * only normalises the page size and wraps results in Response.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.provision.NoteApprovalProvisionDTO;
import com.dortavik.expense.billing.service.EstimateService;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/estimate")
public class EstimateController {

  /**
   * The qualifier selects one implementation by bean name, so any other EstimateService beans are
   * not used by this controller.
   */
  @Autowired
  @Qualifier("defaultEstimateServiceImpl")
  private EstimateService defaultEstimateService;

  @Autowired
  private ProvisionService provisionService;


  @PostMapping(value = "/component")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<EstimateComponentDTO>> getUnbilledComponents(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody ComponentRequestDTO componentRequestDTO) {
    return new Response<>(
        defaultEstimateService.getUnbilledComponents(expenseType, componentRequestDTO));
  }

  @PostMapping(value = "/component/auto")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Collection<EstimateComponentDTO>> fetchUnbilledComponentsAuto(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody ComponentRequestDTO componentRequestDTO) {
    // Returns a Collection, whereas /component returns a List built by a different service method
    // from the same request type.
    return new Response<>(
        defaultEstimateService.fetchUnbilledComponentsAuto(expenseType, componentRequestDTO));
  }

  @PostMapping(value = "/request/auto")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<AutoInvoiceRequestDTO> requestAutoInvoicing(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody ExpenseBookFilterDTO filterDTO,
      @RequestParam(name = "lastSeenId", required = false) Long lastSeenId,
      @RequestParam(name = "size", required = false) Integer size) {
    // A missing or non-positive size becomes 1000: null or 0 gives 1000, -5 gives 1000, and 50
    // stays 50. There is no upper bound, so 100000 passes through unchanged. lastSeenId is passed
    // on as received, null included.
    size = (size != null && size >= 1) ? size : 1000;
    return new Response<>(
        defaultEstimateService
            .markForAutoInvoicing(expenseType, filterDTO, lastSeenId, size));

  }

  @PostMapping(value = "/reset/auto")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Integer> resetAutoInvoiceRequest(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody List<String> componentCodes) {
    // Takes the component codes as a JSON array body and returns the service's Integer result
    // unchanged.
    return new Response<>(
        defaultEstimateService
            .resetAutoInvoicing(expenseType, componentCodes));

  }

  @PostMapping(value = "/change-status-billing-flag")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Boolean> changeComponentStatusAndBillingFlag(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody ComponentRequestDTO componentRequestDTO) {
    Boolean response = defaultEstimateService
        .changeComponentStatusAndBillingFlag(expenseType, componentRequestDTO);
    return new Response<>(response);
  }

  @PostMapping(value = "/provision")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response createNoteApprovalProvision(
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody Map<String, BigDecimal> bookCodeToExpense) {
    // The body maps each book code to a BigDecimal amount, for example {"B1": 1200.50}. An empty
    // Response is returned once the service call completes without throwing.
    provisionService.approvalProvision(expenseType, bookCodeToExpense);
    return new Response();
  }

  @PostMapping(value = "/provision/bulk")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response createNoteApprovalBulkProvision(
      @RequestBody List<NoteApprovalProvisionDTO> noteApprovalProvisionDTOList) {
    // No Expense header is read here; the whole list goes to the service in one call, and an empty
    // Response comes back.
    provisionService.noteApprovalProvisionBulk(noteApprovalProvisionDTOList);
    return new Response();
  }
}
