/*
 * Serves the /estimate REST endpoints for estimates and notes: listing, summaries, counts,
 * creation, approval, rejection, audit trails, report and document downloads, and admin controls
 * for auto-invoicing. The list, summary and report-download handlers branch on the EstimateType
 * query parameter: INVOICE goes to EstimateService and NOTE goes to NoteService, with the same
 * filters passed in the same order. The other handlers pass their arguments straight to one
 * injected service and wrap the result in a Response. Some handlers check access through a
 * PreAuthorize expression that calls a static RoleUtils method, while others have only the Swagger
 * header declaration. The controller keeps no state of its own beyond the injected services.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentSummaryDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentWrapper;
import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.EstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.invoicing.event.consumer.handler.AutoInvoicingHandler;
import com.dortavik.expense.invoicing.service.AsyncReportService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.expense.invoicing.utils.RoleUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each handler path below is relative to /estimate, and handlers share nothing but the injected
 * services, so they can be changed independently.
 */
@RestController
@RequestMapping("/estimate")
public class EstimateController {

  @Autowired
  private EstimateService estimateService;

  /**
   * Used only by changeLogProvision.
   */
  @Autowired
  private EstimateChangeLogService estimateChangeLogService;

  /**
   * Used only by the report-download handler, after the matching validateDownload call has
   * returned.
   */
  @Autowired
  private AsyncReportService asyncReportService;

  @Autowired
  private NoteService noteService;

  /**
   * Used only by retryAutoConsumer; every other auto-invoicing endpoint goes through
   * EstimateService instead.
   */
  @Autowired
  private AutoInvoicingHandler handler;

  /**
   * Paged listing where type defaults to INVOICE and every filter is optional except created-from
   * and created-to, which Spring requires because they lack required=false. page-number starts at
   * 1 and page-size at 10, and both are passed on unchanged, so any bounds checking happens in the
   * service.
   */
  @RequestMapping(value = "", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<EstimateDTO> get(
      @RequestParam(value = "type", defaultValue = "INVOICE") EstimateType estimateType,
      @RequestParam(value = "expense-type", required = false) List<ExpenseType> expenseTypes,
      @RequestParam(value = "vendor-code", required = false) List<String> vendorCodes,
      @RequestParam(value = "estimate-number", required = false) List<String> estimateNumbers,
      @RequestParam(value = "actual-number", required = false) List<String> actualNumbers,
      @RequestParam(value = "status", required = false) List<EstimateStatus> estimateStatuses,
      @RequestParam(value = "min-amount", required = false) BigDecimal minimumTotalAmount,
      @RequestParam(value = "max-amount", required = false) BigDecimal maximumTotalAmount,
      @RequestParam(value = "note-numbers", required = false) List<String> noteNumbers,
      @RequestParam(value = "note-type", required = false) NoteType noteType,
      @RequestParam(value = "created-from") Long createdFrom,
      @RequestParam(value = "created-to") Long createdTo,
      @RequestParam(value = "due-date-from", required = false) Long dueDateFrom,
      @RequestParam(value = "due-date-to", required = false) Long dueDateTo,
      @RequestParam(value = "page-number", defaultValue = "1") int pageNumber,
      @RequestParam(value = "page-size", defaultValue = "10") int pageSize) {
    // The caller's expense-type list is replaced by whatever RoleUtils.filterExpenses returns
    // before the switch, so both branches query with the same filtered list.
    expenseTypes = RoleUtils.filterExpenses(expenseTypes);
    switch (estimateType) {
      case INVOICE:
        // Argument order matters here: actualNumbers comes after dueDateTo, and pageSize comes
        // before pageNumber, which is the reverse of the request parameters. Swapping them would
        // still compile because the types match.
        return estimateService.getEstimates(estimateType, expenseTypes, vendorCodes, estimateNumbers,
            estimateStatuses, minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType, createdFrom, createdTo,
            dueDateFrom, dueDateTo, actualNumbers, pageSize, pageNumber);
      case NOTE:
        // NoteService.getNotes takes the same arguments in the same order as getEstimates, so a
        // change to one signature usually has to be mirrored in the other.
        return noteService.getNotes(estimateType, expenseTypes, vendorCodes, estimateNumbers, estimateStatuses,
            minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType, createdFrom, createdTo,
            dueDateFrom, dueDateTo, actualNumbers, pageSize, pageNumber);
    }
    // Reached only when estimateType is neither INVOICE nor NOTE, in which case the caller gets an
    // empty page instead of an error.
    return new PaginatedResponse<>();
  }

  /**
   * The Expense header is used only by the PreAuthorize check through #expenseType and is not
   * passed to getComponents, so access depends on the header value the caller sends.
   */
  @RequestMapping(value = "/components/{estimatenumber}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @PreAuthorize(value = "(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateEstimateView(#expenseType))")
  public Response<EstimateComponentWrapper> getComponents(
      @RequestHeader("Expense") ExpenseType expenseType,
      @PathVariable(value = "estimatenumber") String estimateNumber) {
    return new Response<>(estimateService.getComponents(estimateNumber));
  }

  /**
   * Uses POST so that the filter can travel as a JSON body. There is no PreAuthorize check here,
   * and the Expense header is passed to the service together with the body.
   */
  @RequestMapping(value = "/count", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Integer> getEstimateCount(@RequestHeader("Expense") ExpenseType expenseType,
      @RequestBody EstimateRequestDTO estimateRequestDTO) {
    return new Response<>(estimateService.getEstimateCount(expenseType, estimateRequestDTO));
  }

  /**
   * Creation is guarded by validateEstimateCreation on the Expense header. The service returns a
   * list, so one request can produce several estimates.
   */
  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @PreAuthorize(value = "(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateEstimateCreation(#expenseType))")
  public Response<List<EstimateDTO>> create(@RequestHeader("Expense") ExpenseType expenseType,
      @RequestBody EstimateRequestDTO estimateRequestDTO) {
    return new Response<>(estimateService.create(expenseType, estimateRequestDTO));
  }

  /**
   * Takes the same filters as the listing endpoint except status and paging, and returns a map
   * keyed by string. created-from and created-to are again required.
   */
  @RequestMapping(value = "/summary", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Map<String, EstimateSummaryDTO>> getSummary(
      @RequestParam(value = "type", defaultValue = "INVOICE") EstimateType estimateType,
      @RequestParam(value = "expense-type", required = false) List<ExpenseType> expenseTypes,
      @RequestParam(value = "vendor-code", required = false) List<String> vendorCodes,
      @RequestParam(value = "estimate-number", required = false) List<String> estimateNumbers,
      @RequestParam(value = "actual-number", required = false) List<String> actualNumbers,
      @RequestParam(value = "min-amount", required = false) BigDecimal minimumTotalAmount,
      @RequestParam(value = "max-amount", required = false) BigDecimal maximumTotalAmount,
      @RequestParam(value = "note-numbers", required = false) List<String> noteNumbers,
      @RequestParam(value = "note-type", required = false) NoteType noteType,
      @RequestParam(value = "created-from") Long createdFrom,
      @RequestParam(value = "created-to") Long createdTo,
      @RequestParam(value = "due-date-from", required = false) Long dueDateFrom,
      @RequestParam(value = "due-date-to", required = false) Long dueDateTo) {
    // Filtered the same way as in get, before either branch runs.
    expenseTypes = RoleUtils.filterExpenses(expenseTypes);
    switch (estimateType) {
      case INVOICE:
        // Unlike getEstimates, this getSummary takes actualNumbers right after estimateNumbers, so
        // the two call sites are not interchangeable.
        return new Response<>(
            estimateService.getSummary(estimateType, expenseTypes, vendorCodes, estimateNumbers, actualNumbers,
                minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType, createdFrom, createdTo,
                dueDateFrom, dueDateTo));
      case NOTE:
        return new Response<>(
            noteService.getSummary(estimateType, expenseTypes, vendorCodes, estimateNumbers, actualNumbers,
                minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType, createdFrom, createdTo,
                dueDateFrom, dueDateTo));
    }
    // Reached only for a type other than INVOICE or NOTE, and returns an empty Response.
    return new Response<>();
  }

  /**
   * Approves a batch of estimates in one call. The method returns void, so a successful request
   * gets an empty body. No PreAuthorize check is declared here.
   */
  @RequestMapping(value = "/approve", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void approveEstimates(@RequestBody List<String> estimateNumbers) {
    estimateService.approve(estimateNumbers);
  }

  /**
   * The whole raw request body is taken as the rejection reason, so the client sends plain text,
   * not a JSON object.
   */
  @RequestMapping(value = "/reject/{estimatenumber}", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void rejectEstimate(@PathVariable(value = "estimatenumber") String estimateNumber, @RequestBody String reason) {
    estimateService.reject(estimateNumber, reason);
  }

  /**
   * entityType is optional and reaches the service as null when it is left out.
   */
  @RequestMapping(value = "/audit/{estimatenumber}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<EntityActionLedgerDTO>> getEntityActionLedgers(
      @PathVariable(value = "estimatenumber") String estimateNumber,
      @RequestParam(value = "entityType", required = false) EntityType entityType) {
    return new Response<>(
        estimateService.getEntityActionLedgers(estimateNumber, entityType));
  }

  /**
   * Starts a report for the same filters as the listing endpoint. The access check reads the
   * expense-type list exactly as sent: this handler does not call RoleUtils.filterExpenses, unlike
   * get and getSummary.
   */
  @RequestMapping(value = "/download", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @PreAuthorize(value = "(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateEstimateFileDownload(#expenseTypes))")
  public void download(@RequestParam(value = "type", defaultValue = "INVOICE") EstimateType estimateType,
      @RequestParam(value = "expense-type", required = false) List<ExpenseType> expenseTypes,
      @RequestParam(value = "vendor-code", required = false) List<String> vendorCodes,
      @RequestParam(value = "estimate-number", required = false) List<String> estimateNumbers,
      @RequestParam(value = "actual-number", required = false) List<String> actualNumbers,
      @RequestParam(value = "status", required = false) List<EstimateStatus> estimateStatuses,
      @RequestParam(value = "min-amount", required = false) BigDecimal minimumTotalAmount,
      @RequestParam(value = "max-amount", required = false) BigDecimal maximumTotalAmount,
      @RequestParam(value = "note-numbers", required = false) List<String> noteNumbers,
      @RequestParam(value = "note-type", required = false) NoteType noteType,
      @RequestParam(value = "created-from") Long createdFrom,
      @RequestParam(value = "created-to") Long createdTo,
      @RequestParam(value = "due-date-from", required = false) Long dueDateFrom,
      @RequestParam(value = "due-date-to", required = false) Long dueDateTo) {
    // In each branch, validation runs before the report call, so if validateDownload throws, no
    // report is requested. A type other than INVOICE or NOTE does nothing and returns normally.
    switch (estimateType) {
      case INVOICE:
        estimateService
            .validateDownload(estimateType, expenseTypes, vendorCodes, estimateNumbers, estimateStatuses, actualNumbers,
                minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType, createdFrom, createdTo,
                dueDateFrom, dueDateTo);

        // The current user's email is read from UserContext on the request thread and passed along
        // with the filters.
        asyncReportService
            .generateEstimateReport(estimateType, expenseTypes, vendorCodes, estimateNumbers, estimateStatuses, actualNumbers,
                minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType,
                createdFrom, createdTo, dueDateFrom, dueDateTo,
                UserContext.current().getEmail());
        break;
      case NOTE:
        noteService
            .validateDownload(estimateType, expenseTypes, vendorCodes, estimateNumbers, estimateStatuses, actualNumbers,
                minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType, createdFrom, createdTo,
                dueDateFrom, dueDateTo);

        // Same order of parameters as generateEstimateReport; only the service method differs for
        // notes.
        asyncReportService
            .generateNoteReport(estimateType, expenseTypes, vendorCodes, estimateNumbers, estimateStatuses, actualNumbers,
                minimumTotalAmount, maximumTotalAmount, noteNumbers, noteType,
                createdFrom, createdTo, dueDateFrom, dueDateTo,
                UserContext.current().getEmail());
        break;
    }
  }

  /**
   * The result of generateAnnexure is discarded, so the caller gets an empty body.
   */
  @RequestMapping(value = "/annexure/{estimatenumber}", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void generateAnnexure(@PathVariable(value = "estimatenumber") String estimateNumber) {
    estimateService.generateAnnexure(estimateNumber);
  }

  /**
   * Overloads download by path: this one is mapped to /download/{documenttype}. It requires at
   * least one estimate-number and always passes true as the third argument, which callers cannot
   * change.
   */
  @RequestMapping(value = "/download/{documenttype}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<FileDTO> download(@PathVariable(value = "documenttype") DocumentType documentType,
      @RequestParam(value = "estimate-number") List<String> estimateNumbers) {
    return new Response<>(
        estimateService.download(documentType, estimateNumbers, true));
  }

  /**
   * Both expense-type and end-time are required query parameters here, unlike the optional
   * expense-type list on the other endpoints.
   */
  @RequestMapping(value = "/change-log/provision", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ProvisionSummaryDTO>> changeLogProvision(@RequestParam(value = "expense-type") ExpenseType expenseType,
      @RequestParam(value = "end-time") Long endTime) {
    return new Response<>(
        estimateChangeLogService.getProvisionSummary(expenseType, endTime));
  }

  /**
   * The Expense header is passed to the service as the first argument, even though it is declared
   * after the path variable.
   */
  @RequestMapping(value = "/fetch-by-component/{component-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<EstimateComponentSummaryDTO> getEstimateSummaryByComponentCode(
      @PathVariable("component-code") String componentCode, @RequestHeader(value = "Expense") ExpenseType expenseType) {
    return new Response<>(estimateService.getEstimateByComponentCode(expenseType, componentCode));
  }

  /**
   * This endpoint and the trigger, retry and retry-consumer endpoints all share the
   * validateAutoInvoiceReset check. None of the four declares the Swagger Authorization header,
   * and all of them use GET although they start actions.
   */
  @RequestMapping(value = "/reset/auto", method = RequestMethod.GET)
  @PreAuthorize(value = "(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateAutoInvoiceReset())")
  public Response<String> resetAutoInvoicing(@RequestParam(value = "requestId") String requestId) {
    return new Response<>(estimateService.resetAutoInvoicing(requestId));
  }


  /**
   * All three query parameters are required. triggerDay is a boxed Integer that Spring converts
   * from the query string, so a non-numeric value is rejected before the method runs.
   */
  @RequestMapping(value = "/trigger/auto", method = RequestMethod.GET)
  @PreAuthorize(value = "(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateAutoInvoiceReset())")
  public Response<String> triggerAutoInvoicing(@RequestParam(value="vendorCode") String vendorCode,
      @RequestParam(value="expenseType") ExpenseType expenseType,
      @RequestParam(value="triggerDay") Integer triggerDay) {
    return new Response<>(estimateService.triggerAutoInvoicingForVendorExpenseType(vendorCode, expenseType, triggerDay));
  }

  @RequestMapping(value = "/retry/auto", method = RequestMethod.GET)
  @PreAuthorize(value = "(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateAutoInvoiceReset())")
  public Response<String> retryAutoInvoicing(@RequestParam(value = "requestId") String requestId) {
    return new Response<>(estimateService.retryAutoInvoicing(requestId));
  }

  /**
   * Unlike the other auto endpoints, this one hands the requestId to
   * AutoInvoicingHandler.retryConsumer and not to EstimateService.
   */
  @RequestMapping(value = "/retry/auto/consumer", method = RequestMethod.GET)
  @PreAuthorize(value = "(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateAutoInvoiceReset())")
  public Response<String> retryAutoConsumer(@RequestParam(value = "requestId") String requestId) {
    return new Response<>(handler.retryConsumer(requestId));
  }


}
