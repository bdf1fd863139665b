/*
 * Exposes the expense-book REST endpoints under /expense-billing. Each one binds the request (the
 * Expense header as an ExpenseType, path codes, query params or a JSON body) and hands it straight
 * to ExpenseService or ChangeLogService. Each endpoint that reads book data by expense type is
 * guarded by a @PreAuthorize expression. That expression asks RoleUtils.validateBookRole for VIEW
 * rights on the header's expense type before the method body runs. Results are wrapped in
 * Response, or returned as a PaginatedResponse for search, while the two POST endpoints return no
 * body. The controller keeps no state of its own beyond the two injected services.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ChangeLogDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.OuDetailDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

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
@RequestMapping(value = "/expense-billing")
public class ExpenseBookController {

	/**
	 * Serves the filter search, summary, action logs, section summary, adjustment reasons, OU
	 * details and both writes.
	 */
	@Autowired
	private ExpenseService expenseService;

	/**
	 * Used only by the two change-log endpoints, which look entries up either by book code or by
	 * id.
	 */
	@Autowired
	private ChangeLogService changeLogService;

	/**
	 * The SpEL expression calls the static RoleUtils.validateBookRole with the header-bound
	 * expenseType and Action.VIEW, and the call goes through only when it returns true. So the
	 * Expense header both selects the data and decides the permission check.
	 */
	@PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
	@RequestMapping(method = RequestMethod.POST, value = "/search")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public PaginatedResponse<ExpenseBookLiteDTO> getExpenseBookByFilters(
			@RequestHeader(name = "Expense") ExpenseType expenseType,
			@RequestParam(value = "page", defaultValue = "1") Integer page,
			@RequestParam(value = "size", defaultValue = "20") Integer size,
			@RequestBody ExpenseBookFilterDTO expenseBookFilterDTO) {
		// When omitted, page and size arrive as 1 and 20 and are passed unchanged, with the filter
		// body, to getByFilter, which builds the paginated result. For example, ?page=3 with no
		// size asks for page 3 at size 20.
		return this.expenseService.getByFilter(expenseType, expenseBookFilterDTO, page, size);
	}

	@PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
	@RequestMapping(method = RequestMethod.POST, value = "/summary")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public Response<Map<String, ExpenseBookSummaryDTO>> getExpenseBookSummaryByFilters(
			@RequestHeader(name = "Expense") ExpenseType expenseType,
			@RequestBody ExpenseBookFilterDTO expenseBookFilterDTO) {
		// Takes the same filter body as /search but has no paging, and wraps the service's
		// string-keyed map of summaries in a Response.
		return new Response<>(this.expenseService.getSummaryByFilter(expenseType, expenseBookFilterDTO));
	}

	@PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
	@RequestMapping(method = RequestMethod.GET, value = "/action-logs/{book-code}")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public Response<List<EntityActionLedgerDTO>> getActionLogs(
			@RequestHeader(name = "Expense") ExpenseType expenseType,
			@PathVariable(name = "book-code") String bookCode) {
		// Arguments go book code first, then expense type, the reverse of the header-first order
		// used by the filter calls.
		return new Response<>(this.expenseService.getActionLogs(bookCode, expenseType));
	}

	@PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
	@RequestMapping(method = RequestMethod.GET, value = "/change-logs/{book-code}")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public Response<List<ChangeLogDTO>> getChangeLogs(@RequestHeader(name = "Expense") ExpenseType expenseType,
			@PathVariable(name = "book-code") String bookCode) {
		return new Response<>(this.changeLogService.getChangeLogs(bookCode, expenseType));
	}

	/**
	 * This path ends in a bare slash, so it is distinct from /change-logs/{book-code}. It takes no
	 * Expense header and carries no method-level role expression.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/change-logs/")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public Response<List<ChangeLogDTO>> getChangeLogsById(@RequestParam(name = "change-log") List<Long> changeLogIds) {
		// Every change-log query value is bound into the list, so ?change-log=5&change-log=9 gives
		// [5, 9]. Entries are then fetched by id alone, with no book code or expense type
		// involved.
		return new Response<>(this.changeLogService.getChangeLogs(changeLogIds));
	}

	@PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
	@RequestMapping(method = RequestMethod.GET, value = "/section-summary/{book-code}")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public Response<BookDetailSummaryDTO> getSectionSummary(
			@RequestHeader(name = "Expense") ExpenseType expenseType,
			@PathVariable(name = "book-code") String bookCode) {
		return new Response<>(this.expenseService.getSectionSummary(bookCode, expenseType));
	}

	@PreAuthorize("(T(com.dortavik.expense.billing.utils.RoleUtils).validateBookRole(#expenseType, T(com.dortavik.expense.billing.enums.Action).VIEW ))")
	@RequestMapping(method = RequestMethod.GET, value = "/adjustment-charge/enum")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public Response<Map<String, String>> getSectionSummary(@RequestHeader(name = "Expense") ExpenseType expenseType) {
		return new Response<>(this.expenseService.getAdjustmentChargeReasonEnum(expenseType));
	}


	/**
	 * Looks up OU detail by code alone. Like the id-based change-log lookup, it has no Expense
	 * header and no method-level role expression.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/ou-details/{ou-code}")
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public Response<OuDetailDTO> getOuDetailsByOUCode(@PathVariable(name = "ou-code") String ouCode) {
		return new Response<>(this.expenseService.getOuDetail(ouCode));
	}

	@RequestMapping(value = "/adjustment-charge/", method = RequestMethod.POST)
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public void postAdjustmentChargesById(@RequestHeader("Expense") ExpenseType expenseType,
			@RequestBody @Valid AdjustmentChargeListDTO adjustmentChargeListDTO) {
		this.expenseService.postAdjustmentCharges(expenseType, adjustmentChargeListDTO);
	}

	/**
	 * Follows the same pattern for billing address detail: the body is validated, then handed to
	 * postBillingAddressDetail with the header's expense type.
	 */
	@RequestMapping(value = "/invoice-details", method = RequestMethod.POST)
	@ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true,
	dataType = "string", paramType = "header")
	public void postInvoiceDetailById(@RequestHeader("Expense") ExpenseType expenseType,
			@RequestBody @Valid BillingAddressDetailDTO billingAddressDetailDTO) {
		this.expenseService.postBillingAddressDetail(expenseType, billingAddressDetailDTO);
	}

}
