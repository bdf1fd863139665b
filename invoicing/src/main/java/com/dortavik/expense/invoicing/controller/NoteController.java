/*
 * Exposes the /note REST endpoints for suggested notes, their change logs, note creation,
 * approval, rejection, annexure generation and document downloads. Each handler binds path, query,
 * header or body values and passes them straight to NoteService or EstimateChangeLogService. It
 * then wraps the result in Response, or returns a PaginatedResponse unchanged, and no handler
 * keeps state between requests. The handlers that carry @PreAuthorize run a static RoleUtils check
 * on the bound Expense header value before the method body runs. Three handlers share the Java
 * name get and two share getChangeLogs, so Java tells them apart by signature while Spring routes
 * by path.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.EstimateComponentWrapper;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.notes.ComponentChangeDetailDTO;
import com.dortavik.expense.invoicing.dto.notes.NoteSubComponentDTO;
import com.dortavik.expense.invoicing.dto.notes.SuggestedNoteComponentDTO;
import com.dortavik.expense.invoicing.dto.notes.SuggestedNoteDTO;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.invoicing.service.AsyncReportService;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/note")
public class NoteController {

    @Autowired
    private NoteService noteService;

    @Autowired
    private EstimateChangeLogService estimateChangeLogService;

    @Autowired
    private AsyncReportService asyncReportService;

    /**
     * Lists suggested notes one page at a time. Only the two last-updated bounds are required, so
     * a request missing either fails binding with a 400 before the service is called. Every other
     * filter arrives as null when omitted, and page number and size default to 1 and 10.
     */
    @RequestMapping(value = "/suggested", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public PaginatedResponse<SuggestedNoteDTO> get(
            @RequestParam(value = "expense-type", required = false) ExpenseType expenseType,
            @RequestParam(value = "vendor-code", required = false) List<String> vendorCodes,
            @RequestParam(value = "estimate-number", required = false) List<String> estimateNumbers,
            @RequestParam(value = "min-amount", required = false) BigDecimal minDifference,
            @RequestParam(value = "max-amount", required = false) BigDecimal maxDifference,
            @RequestParam(value = "note-type", required = false) NoteType noteType,
            @RequestParam(value = "last-updated-from") Long lastUpdatedFrom,
            @RequestParam(value = "last-updated-to") Long lastUpdatedTo,
            @RequestParam(value = "page-number", defaultValue = "1") int pageNumber,
            @RequestParam(value = "page-size", defaultValue = "10") int pageSize) {

        // The service takes note type before the amount bounds and page size before page number,
        // which differs from the order of the request parameters. Both page values are int, so
        // swapping them here would still compile but would invert the paging.
        return estimateChangeLogService.get(expenseType, vendorCodes, estimateNumbers, noteType,
                minDifference, maxDifference, lastUpdatedFrom, lastUpdatedTo, pageSize, pageNumber);
    }

    /**
     * Returns the suggested components for one estimate. The SpEL expression calls
     * RoleUtils.validateSuggestedNoteView with the bound Expense header value, and Spring Security
     * refuses the call unless it yields true. A literal path such as /suggested/download is
     * matched by its own handler first, so an estimate number of download never reaches this
     * method.
     */
    @RequestMapping(value = "/suggested/{estimatenumber}", method = RequestMethod.GET)
    @PreAuthorize("(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateSuggestedNoteView(#expenseType))")
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public Response<List<SuggestedNoteComponentDTO>> get(@RequestHeader("Expense") ExpenseType expenseType,
                                                         @PathVariable("estimatenumber") String estimateNumber) {

        return new Response<>(estimateChangeLogService.get(estimateNumber, expenseType));
    }

    /**
     * Uses the same role check as the suggested-component view, but looks the logs up by note
     * number through getNoteLogs instead of by estimate number.
     */
    @RequestMapping(value = "/change-log/{notenumber}", method = RequestMethod.GET)
    @PreAuthorize("(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateSuggestedNoteView(#expenseType))")
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public Response<List<SuggestedNoteComponentDTO>> getChangeLog(
            @RequestHeader("Expense") ExpenseType expenseType,
            @PathVariable("notenumber") String noteNumber) {

        return new Response<>(estimateChangeLogService.getNoteLogs(noteNumber, expenseType));
    }

    /**
     * Returns change details for one component, filtered by change-log status. No role check is
     * applied here, and the Expense header is passed through to the service.
     */
    @RequestMapping(value = "/component-change/{componentcode}", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public Response<ComponentChangeDetailDTO> getChangeLogs(@RequestHeader("Expense") ExpenseType expenseType,
                                                                    @PathVariable("componentcode") String componentCode,
                                                                    @RequestParam(value = "status", required = false) ChangeLogStatus changeLogStatus) {

        // An absent status parameter binds as null and is replaced with CREATED before the lookup.
        // For example, GET /note/component-change/C1 without status queries C1 with CREATED, while
        // an explicit status value is passed through unchanged.
        if (changeLogStatus == null) {
            changeLogStatus = ChangeLogStatus.CREATED;
        }
        return new Response<>(estimateChangeLogService.getComponentChangeLogs(expenseType, componentCode, changeLogStatus));
    }

    /**
     * Unlike the other change-log reads, this one goes to NoteService and is keyed by note number
     * rather than by component code.
     */
    @RequestMapping(value = "/note-component-change/{note}", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public Response<List<NoteSubComponentDTO>> getChangeLogs(@RequestHeader("Expense") ExpenseType expenseType,
                                                               @PathVariable("note") String noteNumber) {

        return new Response<>(noteService.getComponentChangeLogsForNote(expenseType, noteNumber));
    }

    /**
     * Creates a note for the estimate from the component codes in the JSON array body. The void
     * return gives an empty 200 response, and any exception from the service reaches Spring's
     * error handling instead.
     */
    @RequestMapping(value = "/{estimatenumber}", method = RequestMethod.POST)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public void createNote(@PathVariable("estimatenumber") String estimateNumber,
                           @RequestBody List<String> componentCodes) {

        noteService.createNote(estimateNumber, componentCodes);
    }

    /**
     * Approves every note number in the body list in a single service call.
     */
    @RequestMapping(value = "/approve", method = RequestMethod.PUT)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public void approveNotes(@RequestBody List<String> noteNumbers) {

        noteService.approve(noteNumbers);
    }

    /**
     * The whole request body is bound to reason as text rather than parsed as JSON, so a quoted
     * JSON string reaches the service with its quotes still on it.
     */
    @RequestMapping(value = "/reject/{notenumber}", method = RequestMethod.PUT)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public void rejectEstimate(@PathVariable("notenumber") String noteNumber,
                               @RequestBody String reason) {

        noteService.reject(noteNumber, reason);
    }

    /**
     * Triggers annexure generation for a note. Nothing is returned, so a caller learns of a
     * failure only through an error status.
     */
    @RequestMapping(value = "/annexure/{notenumber}", method = RequestMethod.POST)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public void generateAnnexure(@PathVariable("notenumber") String noteNumber) {

        noteService.generateAnnexure(noteNumber);
    }

    /**
     * Guarded by validateEstimateView rather than the suggested-note check. The Expense header is
     * used only by that check and is not passed to getComponents.
     */
    @RequestMapping(value = "/components/{estimatenumber}", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    @PreAuthorize("(T(com.dortavik.expense.invoicing.utils.RoleUtils).validateEstimateView(#expenseType))")
    public Response<EstimateComponentWrapper> getComponents(@RequestHeader("Expense") ExpenseType expenseType,
                                                            @PathVariable("estimatenumber") String estimateNumber) {

        return new Response<>(noteService.getComponents(estimateNumber));
    }

    @RequestMapping(value = "/download/{documenttype}", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public Response<FileDTO> download(@PathVariable("documenttype") DocumentType documentType,
                                      @RequestParam(value = "estimate-number") List<String> estimateNumbers) {

        // Builds a document of the path's DocumentType for the estimate numbers given as repeated,
        // required estimate-number parameters. The third service argument is fixed to true for
        // every call from this endpoint.
        return new Response<>(noteService.download(documentType, estimateNumbers, true));
    }

    /**
     * Takes the same filters as the paged suggested-note list but no page parameters, and returns
     * the file built by the service. The same reordering applies at the service call, with note
     * type placed before the amount bounds.
     */
    @RequestMapping(value = "/suggested/download", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", dataType = "string", paramType = "header", required = true)
    public Response<FileDTO> get(@RequestParam(value = "expense-type", required = false) ExpenseType expenseType,
                                 @RequestParam(value = "vendor-code", required = false) List<String> vendorCodes,
                                 @RequestParam(value = "estimate-number", required = false) List<String> estimateNumbers,
                                 @RequestParam(value = "min-amount", required = false) BigDecimal minDifference,
                                 @RequestParam(value = "max-amount", required = false) BigDecimal maxDifference,
                                 @RequestParam(value = "note-type", required = false) NoteType noteType,
                                 @RequestParam(value = "last-updated-from") Long lastUpdatedFrom,
                                 @RequestParam(value = "last-updated-to") Long lastUpdatedTo) {

        return new Response<>(estimateChangeLogService.download(expenseType, vendorCodes, estimateNumbers, noteType,
                minDifference, maxDifference, lastUpdatedFrom, lastUpdatedTo));
    }
}
