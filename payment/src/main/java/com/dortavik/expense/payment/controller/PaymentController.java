/*
 * Serves the payment REST API under /payment/api by turning each HTTP request into a single call
 * on one of three injected services. PayableEntityService handles listing, scheduling, clearing,
 * suggestions and marking paid, PaymentBatchService handles batch listing, mapping, status,
 * editing and payment initiation, and ActionLogService handles logs. No handler keeps state
 * between requests: page and size query parameters pass straight to the services, and Spring
 * bean-validates bodies marked @Valid before the handler runs. Some handlers wrap a service result
 * in a new Response, while others return the service's own Response or PaginatedResponse
 * unchanged.
 */
package com.dortavik.expense.payment.controller;

import com.dortavik.expense.payment.dto.ActionLogDTO;
import com.dortavik.expense.payment.dto.BatchEditRequestDTO;
import com.dortavik.expense.payment.dto.BatchEntityDetailDTO;
import com.dortavik.expense.payment.dto.BatchFilterRequestDTO;
import com.dortavik.expense.payment.dto.BatchLiteDTO;
import com.dortavik.expense.payment.dto.BatchSummaryDTO;
import com.dortavik.expense.payment.dto.BulkScheduleWrapperDTO;
import com.dortavik.expense.payment.dto.ChangeBatchRequestDTO;
import com.dortavik.expense.payment.dto.PayableEntityBulkScheduleDTO;
import com.dortavik.expense.payment.dto.PayableEntityDetailDTO;
import com.dortavik.expense.payment.dto.PayableEntityFilterRequestDTO;
import com.dortavik.expense.payment.dto.PayableEntityLiteDTO;
import com.dortavik.expense.payment.dto.PayableEntityScheduleDTO;
import com.dortavik.expense.payment.dto.PaymentBatchDTO;
import com.dortavik.expense.payment.dto.PaymentBatchUpdateDTO;
import com.dortavik.expense.payment.service.impl.ActionLogService;
import com.dortavik.expense.payment.service.impl.PayableEntityService;
import com.dortavik.expense.payment.service.impl.PaymentBatchService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/payment/api")
public class PaymentController {

  @Autowired
  private PayableEntityService payableEntityService;

  @Autowired
  private PaymentBatchService paymentBatchService;

  @Autowired
  private ActionLogService actionLogService;

  /**
   * Pages filtered payable entities. If the body fails bean validation, Spring rejects the request
   * before list is called. When page and size are omitted they fall back to 1 and 20, so a bare
   * request asks for page 1 of 20.
   */
  @RequestMapping(value = "/payable-entity/list", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<PayableEntityLiteDTO> payableEntityList(@RequestParam(value = "page", defaultValue = "1") Integer page,
                                                                   @RequestParam(value = "size", defaultValue = "20") Integer size,
                                                                   @RequestBody @Valid PayableEntityFilterRequestDTO payableEntityFilterRequestDTO ) {
    return payableEntityService.list(payableEntityFilterRequestDTO, page, size);
  }

  /**
   * The entity type is fixed to PAYMENT_BATCH here, so the caller supplies only the code. This
   * method shares its Java name with the overload below, and the two are told apart only by path
   * and parameters.
   */
  @RequestMapping(value = "/batch/action-logs", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<EntityActionLedgerDTO>> getActionLogs(@RequestParam("entity-code") String entityCode) {
    return new Response<>(actionLogService.getActionLogs(entityCode, EntityType.PAYMENT_BATCH));
  }

  /**
   * Page and size have no defaults here, so when omitted they reach viewLogs as null and the
   * service decides how to page the result.
   */
  @RequestMapping(value = "/payable/action-logs", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<ActionLogDTO>> getActionLogs(@RequestParam(value = "page", required = false) Integer page,
                                                    @RequestParam(value = "size", required = false) Integer size,
                                                    @RequestParam("entity-code") String entityCode) {
    return new Response<>(actionLogService.viewLogs(entityCode, page, size));
  }

  @RequestMapping(value = "/batch/list", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<PaymentBatchDTO> batchList(@RequestParam(value = "page", defaultValue = "1") Integer page,
                                                      @RequestParam(value = "size", defaultValue = "20") Integer size,
                                                      @RequestBody BatchFilterRequestDTO batchFilterRequestDTO) {
    return paymentBatchService.getBatchDetailsByFilters(batchFilterRequestDTO, page, size);
  }

  /**
   * Preview step of bulk scheduling: it takes the same validated filter type as the list endpoint,
   * and the service builds the whole Response returned to the client.
   */
  @RequestMapping(value = "/schedule/bulk/show", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<PayableEntityBulkScheduleDTO> showBulkSchedule(
      @RequestBody @Valid PayableEntityFilterRequestDTO payableEntityFilterRequestDTO) {
    return payableEntityService.showBulkScheduleData(payableEntityFilterRequestDTO);
  }

  /**
   * Commits a bulk schedule from the validated wrapper body; the Response, including any message,
   * comes from the service untouched.
   */
  @RequestMapping(value = "/schedule/bulk", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<String> doBulkSchedule(@RequestBody @Valid BulkScheduleWrapperDTO payableEntityFilterRequestDTO) {
    return payableEntityService.bulkSchedule(payableEntityFilterRequestDTO);
  }

  /**
   * Read side of single scheduling: it returns a PayableEntityScheduleDTO, the same type POST
   * /schedule/one accepts, so a client can load it, edit it and submit it back.
   */
  @RequestMapping(value = "/schedule/one/{identifier}/show", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<PayableEntityScheduleDTO> showSingleSchedule(
      @PathVariable("identifier") String payableEntityIdentifier) {
    return payableEntityService.showOneScheduleData(payableEntityIdentifier);
  }

  @RequestMapping(value = "/schedule/one", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<String> doSingleSchedule(@RequestBody @Valid PayableEntityScheduleDTO payableEntityScheduleDTO) {
    return payableEntityService.scheduleOne(payableEntityScheduleDTO);
  }

  @RequestMapping(value = "/clearing/{identifier}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<PayableEntityDetailDTO> showClearingEntries(
      @PathVariable("identifier") String identifier) {
    // The detail object from getClearingEntries is wrapped in a fresh Response with no further
    // shaping.
    return new Response<>(payableEntityService.getClearingEntries(identifier));
  }

  /**
   * The handler returns an empty raw Response only after flipSuggestion returns, so an exception
   * from the service replaces that reply.
   */
  @RequestMapping(value = "/suggest", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response suggest(@RequestBody List<String> identifiers){
    payableEntityService.flipSuggestion(identifiers);
    return new Response();
  }

  @RequestMapping(value = "/dortavik/account",method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Collection<String>> dortavikAccount(){
    // Takes no input; the service both gathers the account identifiers and builds the Response.
    return payableEntityService.getBankAccountIdentifiers();
  }

  @RequestMapping(value = "/batch/{batch-id}",method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<PaymentBatchDTO> batch(@PathVariable("batch-id") String batchId){
    return new Response<>(paymentBatchService.getPaymentBatchByIdentifier(batchId));
  }

  @RequestMapping(value = "/batch/{batch-id}/detail",method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<BatchEntityDetailDTO> batchDetail(@PathVariable("batch-id") String batchId,
                                                             @RequestParam(value = "page", defaultValue = "1") Integer page,
                                                             @RequestParam(value = "size", defaultValue = "20") Integer size){
    return paymentBatchService.getBatchEntityDetail(batchId,page,size);
  }

  /**
   * The amount query parameter is required by default, so a request that omits it or sends a
   * non-numeric value fails binding before getBatchForComponent is called.
   */
  @RequestMapping(value = "/batch/{batch-id}/mapping",method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<BatchLiteDTO>> batchMapping(@PathVariable(name = "batch-id") String batchIdentifier,
                                                   @RequestParam(name = "amount") BigDecimal amount){
    return paymentBatchService.getBatchForComponent(batchIdentifier,amount);
  }

  /**
   * Same path as the GET above, but this POST changes the mapping. It returns void, so on success
   * Spring sends an empty body.
   */
  @RequestMapping(value = "/batch/{batch-id}/mapping",method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void changeBatchMapping(@PathVariable(name = "batch-id") String batchIdentifier,
                                                   @RequestBody ChangeBatchRequestDTO changeBatchRequestDTO){
    paymentBatchService.changeBatchMapping(batchIdentifier,changeBatchRequestDTO);
  }

  /**
   * The update body is validated first, and the empty Response is built only after
   * updateBatchStatus returns without throwing.
   */
  @RequestMapping(value = "/batch/{batch-id}/change/status", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response changeBatchStatus(@PathVariable("batch-id") String batchId,
                                             @RequestBody @Valid PaymentBatchUpdateDTO paymentBatchDTO) {
    paymentBatchService.updateBatchStatus(batchId, paymentBatchDTO);

    return new Response();
  }

  /**
   * PUT and POST share this path and the same filter body. PUT starts payment for the batches the
   * filter selects and returns the service's list of strings, while the POST below only counts
   * them.
   */
  @RequestMapping(value="/batch/initiate/payment", method=RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<String>> initiatePaymentBulk(@RequestBody BatchFilterRequestDTO batchFilterRequestDTO) {
    return paymentBatchService.bulkInitiatePayment(batchFilterRequestDTO);
  }

  /**
   * Counting counterpart of the PUT above; nothing is initiated here, and the service's Response
   * carries the count as a string.
   */
  @RequestMapping(value="/batch/initiate/payment", method=RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<String> getCountInitiatePaymentBulk(@RequestBody BatchFilterRequestDTO batchFilterRequestDTO) {
    return paymentBatchService.countBulkInitiatePaymentBatches(batchFilterRequestDTO);
  }

  /**
   * Single-batch initiation: payment-number and payment-date are required query parameters, and
   * the date must parse as a Long, which is passed on without conversion.
   */
  @RequestMapping(value="/batch/initiate/payment/{batch-id}", method=RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<String> initiatePayment(@PathVariable(name = "batch-id") String batchIdentifier,
      @RequestParam(name = "payment-number") String paymentNumber,
      @RequestParam(name = "payment-date") Long paymentDate) {
    return paymentBatchService.initiatePayment(batchIdentifier, paymentNumber, paymentDate);

  }

  @RequestMapping(value = "/batch/edit", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Set<String>> editBatch(@RequestBody @Valid BatchEditRequestDTO batchEditRequestDTO) {
    // Runs after bean validation of the edit request; the service returns a set of strings inside
    // its own Response.
    return paymentBatchService.editBatch(batchEditRequestDTO);
  }

  @RequestMapping(value = "/batch-summary", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Map<String, BatchSummaryDTO> getBatchSummary(@RequestBody BatchFilterRequestDTO filterRequestDTO) {
    // Returns the summary map directly with no Response envelope, so clients read the
    // BatchSummaryDTO values at the top level of the JSON.
    return paymentBatchService.getBatchSummary(filterRequestDTO);
  }

  @RequestMapping(value = "/mark-paid/{batch-id}",method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response markPaid(@PathVariable("batch-id") String batchId){
    // Although the path names a batch, the call goes to PayableEntityService.markPaid; the empty
    // Response follows only a call that did not throw.
    payableEntityService.markPaid(batchId);
    return new Response();
  }
}
