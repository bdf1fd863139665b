/*
 * Exposes /purchase-request REST endpoints for creating, reading, force-closing and filtering
 * purchase requests and their components, for applying status actions and for listing action logs.
 * Every handler delegates to PurchaseRequestService. The paged filters return the service's
 * PaginatedResponse unchanged, and the rest wrap results in Response, which is empty for writes.
 * For GET routes Spring prefers the literal action-logs path over the two-variable
 * /{action}/{code} pattern.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestResponseRequestDTO;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.service.PurchaseRequestService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/purchase-request")
public class PurchaseRequestController {

  private static final String AUTHORIZATION_HEADER_KEY = "Authorization";

  @Autowired
  private PurchaseRequestService purchaseRequestService;

  @Autowired
  private NotificationService notificationService;

  @PostMapping("")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response createPurchaseRequest(@RequestBody @Valid PurchaseRequestDTO purchaseRequestDTO) {

      this.purchaseRequestService.upsertPurchaseRequest(purchaseRequestDTO);

      return new Response();
  }

  /**
   * Looks up one purchase request by code. As a single-segment GET, it never competes with the
   * two-segment action pattern.
   */
  @GetMapping("/{code}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<PurchaseRequestResponseRequestDTO> getPurchaseRequest(@PathVariable("code") String code) {

      return new Response<>(this.purchaseRequestService.getByCode(code));
  }

  /**
   * Force-closes one component by numeric id. Unlike the purchase-order version, it takes no
   * change-pr flag.
   */
  @PostMapping("/force-close/{id}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response withdrawComponent(@PathVariable(value = "id") Long id) {

      this.purchaseRequestService.forceCloseComponent(id);

      return new Response();
  }

  /**
   * Without a leading slash, Spring still maps this to /purchase-request/action-logs/{code}, and
   * the literal segment wins over /{action}/{code} for GET.
   */
  @GetMapping("action-logs/{code}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<List<EntityActionLedgerDTO>> getPurchaseRequestActionLogs(@PathVariable("code") String code) {

      return new Response<>(purchaseRequestService.getActionLogs(code));
  }

  /**
   * The action converts from the enum constant name, so an unknown name fails with a 400. The
   * reason is optional and arrives as null when absent.
   */
  @GetMapping("/{action}/{code}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response performStatusAction(@PathVariable("action") StatusAction action,
                                      @PathVariable("code") String code,
                                      @RequestParam(value = "reason", required = false) String reason) {

      // performStatusAction runs first as the inner argument, and its result goes to
      // createRejectionTask along with the same action. If the status change throws, no
      // rejection-task call is made. No PDF task call follows, unlike the purchase-order status
      // action.
      this.purchaseRequestService.createRejectionTask(this.purchaseRequestService.performStatusAction(action,code,reason),action);

      return new Response();
  }

  /**
   * Filter criteria come from the body, and paging comes from the query string with defaults of 1
   * and 10.
   */
  @PostMapping("/filter")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public PaginatedResponse<PurchaseRequestFilterResponseDTO> filterPurchaseRequests(@RequestBody PurchaseRequestFilterRequestDTO filterDTO,
                                                                          @RequestParam(value = "page-number", defaultValue = "1") int pageNumber,
                                                                          @RequestParam(value = "page-size", defaultValue = "10") int pageSize) {

      return purchaseRequestService.filterPurchaseRequests(filterDTO, pageNumber, pageSize);
  }

  /**
   * Filters components across purchase requests using its own component filter DTO and the same
   * paging parameters.
   */
  @PostMapping("/components/filter")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public PaginatedResponse<PurchaseRequestComponentResponseDTO> filterPurchaseRequestComponents(@RequestBody PurchaseRequestComponentFilterRequestDTO filterDTO,
                                                                                        @RequestParam(value = "page-number", defaultValue = "1") int pageNumber,
                                                                                        @RequestParam(value = "page-size", defaultValue = "10") int pageSize) {

      return purchaseRequestService.filterPurchaseRequestComponents(filterDTO, pageNumber, pageSize);
  }

  /**
   * Uses the request filter DTO without paging and returns the service's summary map keyed by
   * string.
   */
  @PostMapping("/summary")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<Map<String, EstimateSummaryDTO>> filterPurchaseRequestSummary(@RequestBody PurchaseRequestFilterRequestDTO filterDTO) {

      return new Response<>(purchaseRequestService.filterPurchaseRequestSummary(filterDTO));
  }
}
