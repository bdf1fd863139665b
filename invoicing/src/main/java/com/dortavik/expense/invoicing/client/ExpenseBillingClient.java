/*
 * Declares the Feign client for the expense-billing service; Spring Cloud OpenFeign generates the
 * implementation, and the base URL comes from the expense.billing.feign.url property through a
 * SpEL expression. Most calls pass the caller's token in Authorization and the ExpenseType in an
 * Expense header, and return the service's Response wrapper. Endpoints cover estimate components,
 * billing flags, component reads, change logs, auto-invoicing batches and provisions.
 */
package com.dortavik.expense.invoicing.client;

import com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO;
import com.dortavik.expense.billing.dto.ChangeLogDTO;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.provision.NoteApprovalProvisionDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "expense-billing", url = "#{'${expense.billing.feign.url}'}")
public interface ExpenseBillingClient {

  /**
   * Takes the same ComponentRequestDTO body as the status-change call below and the auto variant
   * further down.
   */
  @RequestMapping(value = "/estimate/component", method = RequestMethod.POST)
  Response<List<EstimateComponentDTO>> fetchUnbilledComponentDTOs(
      @RequestHeader(name = "Authorization") String authorization,
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody ComponentRequestDTO componentRequestDTO);

  @RequestMapping(value = "/estimate/change-status-billing-flag", method = RequestMethod.POST)
  Response<Boolean> changeComponentStatusAndBillingFlag(
      @RequestHeader(name = "Authorization") String authorization,
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestBody ComponentRequestDTO componentRequestDTO);

  /**
   * Component codes travel as a JSON list in the request body rather than as query parameters.
   */
  @RequestMapping(value = "/invoicing/components", method = RequestMethod.POST)
  Response<List<InvoicingComponentDTO>> readComponents(
      @RequestHeader("Authorization") final String token,
      @RequestHeader("Expense") final ExpenseType expenseType,
      @RequestBody final List<String> componentCodes);

  /**
   * A GET with a trailing slash in its path; the ids go in the change-log query parameter, and no
   * Expense header is sent.
   */
  @RequestMapping(value = "/expense-billing/change-logs/", method = RequestMethod.GET)
  Response<List<ChangeLogDTO>> getChangeLogsById(
      @RequestHeader(name = "Authorization") String authorization,
      @RequestParam("change-log") List<Long> changeLogIds
  );

  /**
   * The filter goes in the body, while lastSeenId and size are optional query parameters that may
   * be left null.
   */
  @RequestMapping(value = "/estimate/request/auto", method = RequestMethod.POST)
  Response<AutoInvoiceRequestDTO> requestAutoInvoicing(
      @RequestHeader("Authorization") final String token,
      @RequestHeader("Expense") final ExpenseType expenseType,
      @RequestBody final ExpenseBookFilterDTO expenseBookFilterDTO,
      @RequestParam(name = "lastSeenId", required = false) final Long lastSeenId,
      @RequestParam(name = "size", required = false) final Integer size);

  @RequestMapping(value = "/estimate/component/auto", method = RequestMethod.POST)
  Response<List<EstimateComponentDTO>> fetchUnbilledComponentsAuto(
      @RequestHeader("Authorization") final String token,
      @RequestHeader("Expense") final ExpenseType expenseType,
      @RequestBody final ComponentRequestDTO componentRequestDTO);

  /**
   * Posts a list of zone head codes and returns an Integer from the service inside the Response
   * wrapper.
   */
  @RequestMapping(value = "/estimate/reset/auto", method = RequestMethod.POST)
  Response<Integer> resetAutoInvoicing(
      @RequestHeader("Authorization") final String token,
      @RequestHeader("Expense") final ExpenseType expenseType,
      @RequestBody final List<String> zoneHeadCodes);

  /**
   * Declared with a raw Response, so the payload type is not fixed; the body maps string keys to
   * BigDecimal amounts.
   */
  @RequestMapping(value = "/estimate/provision", method = RequestMethod.POST)
  Response createProvision(@RequestHeader(name = "Authorization") String authorization,
                           @RequestHeader(name = "Expense") ExpenseType expenseType,
                           @RequestBody Map<String, BigDecimal> estimateCodeToProvisionAmount);

  /**
   * Unlike the other calls it sends no Expense header, and its body is a list of
   * NoteApprovalProvisionDTO.
   */
  @RequestMapping(value = "/estimate/provision/bulk", method = RequestMethod.POST)
  Response createNoteApprovalBulkProvision(@RequestHeader(name = "Authorization") String authorization,
                                           @RequestBody List<NoteApprovalProvisionDTO> noteApprovalProvisionDTOList);
}
