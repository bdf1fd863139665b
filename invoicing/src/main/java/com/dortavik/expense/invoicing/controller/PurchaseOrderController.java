/*
 * Exposes /purchase-order REST endpoints for creating and reading purchase orders, applying status
 * actions and force-closing components. It also filters and summarises orders, and reads or
 * updates GRN and invoice data tied to a PO code. Every handler delegates to PurchaseOrderService
 * and wraps the result in Response, except the paged filter, which returns the service's
 * PaginatedResponse as is. The status-action handler alone chains several service calls: it
 * applies the action, then makes a rejection-task call and a PDF-task call for the returned order.
 * Spring chooses between GET paths by specificity, so literal segments such as action-logs win
 * over the two-variable action pattern.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.ItemHistoryDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualEstimateLineItemExtendedDTO;
import com.dortavik.expense.invoicing.dto.procurement.GrnDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderFilterResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.service.PurchaseOrderService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller class for purchase order
 */
@RestController
@RequestMapping("/purchase-order")
public class PurchaseOrderController {

  private static final String AUTHORIZATION_HEADER_KEY = "Authorization";

  @Autowired
  private PurchaseOrderService purchaseOrderService;

  @Autowired
  private NotificationService notificationService;

  @PostMapping("")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response createPurchaseOrder(@RequestBody @Valid PurchaseOrderRequestDTO purchaseOrderRequestDTO) {

    this.purchaseOrderService.upsertPurchaseOrder(purchaseOrderRequestDTO);
    return new Response();
  }

  /**
   * Spring adds the missing leading slash, giving POST /purchase-order/force-close/{id}. The id
   * must parse as a Long, and change-pr is required, so leaving it out fails binding before the
   * service is reached.
   */
  @PostMapping("force-close/{id}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response forceClose(@PathVariable(value = "id") Long id,
                             @RequestParam(value = "change-pr") Boolean changePr) {

    this.purchaseOrderService.forceCloseComponent(id, changePr);
    return new Response();
  }

  /**
   * The action segment converts to StatusAction by enum constant name, so an unknown name fails
   * with a 400. GET /purchase-order/action-logs/X and /item-history/X match their literal handlers
   * instead, and /grn/X goes to the component GRN lookup, so none of those words is ever read as
   * an action.
   */
  @GetMapping("/{action}/{code}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response performStatusAction(@PathVariable("action") StatusAction action,
                                      @PathVariable("code") String code,
                                      @RequestParam(value = "reason", required = false) String reason) {

    // The status change runs first, and the order it returns feeds both follow-up calls. If it
    // throws, neither task call is made.
    PurchaseOrder purchaseOrder =
        this.purchaseOrderService.performStatusAction(action, code, reason);

    // Called for every action value, not only a rejecting one, with the action passed along to the
    // service.
    this.purchaseOrderService.createRejectionTask(purchaseOrder, action);

    // Runs after the rejection-task call and uses the same returned order.
    this.purchaseOrderService.createPdfGenerationTask(purchaseOrder);

    return new Response();
  }

  @GetMapping("/action-logs/{code}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<List<EntityActionLedgerDTO>> getActionLogs(@PathVariable("code") String code) {

    return new Response<>(purchaseOrderService.getActionLogs(code));
  }

  /**
   * The path code is an item code rather than a PO code, and it is passed to getItemHistory.
   */
  @GetMapping("/item-history/{code}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<ItemHistoryDTO> getItemHistory(@PathVariable("code") String itemCode) {

    return new Response<>(purchaseOrderService.getItemHistory(itemCode));
  }

  /**
   * A GET to /purchase-order/filter lands here with the code filter, because /filter is mapped for
   * POST only.
   */
  @GetMapping("/{code}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<PurchaseOrderResponseDTO> getPurchaseOrder(@PathVariable("code") String code) {

    return new Response<>(purchaseOrderService.getByCode(code));
  }

  /**
   * Filter criteria are read from the JSON body, while page number and size come from the query
   * string and default to 1 and 10.
   */
  @PostMapping("/filter")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public PaginatedResponse<PurchaseOrderFilterResponseDTO> filterPurchaseOrders(@RequestBody PurchaseOrderFilterRequestDTO filterDTO,
                                                                                @RequestParam(value = "page-number", defaultValue = "1") int pageNumber,
                                                                                @RequestParam(value = "page-size", defaultValue = "10") int pageSize) {

    return purchaseOrderService.filterPurchaseOrders(filterDTO, pageNumber, pageSize);
  }

  /**
   * Takes the same filter body as /filter but no paging, and returns the service's map of
   * summaries keyed by string.
   */
  @PostMapping("/summary")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<Map<String, EstimateSummaryDTO>> filterPurchaseOrderSummary(@RequestBody PurchaseOrderFilterRequestDTO filterDTO) {

    return new Response<>(purchaseOrderService.filterPurchaseOrderSummary(filterDTO));
  }

  /**
   * Shares its Java name with the summary handler but is mapped to /grn/share. It passes the GRN
   * body to shareGrn and returns an empty Response.
   */
  @PostMapping("/grn/share")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response filterPurchaseOrderSummary(@RequestBody GrnDTO grnDTO) {

    purchaseOrderService.shareGrn(grnDTO);

    return new Response();
  }

  /**
   * po-code is required, and an absent invoice-number reaches getGrn as null.
   */
  @GetMapping("/grn/filter")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<List<GrnDTO>> filterGrn(@RequestParam("po-code") String poCode,
                                          @RequestParam(value = "invoice-number",
                                                        required = false)
                                          String
                                              invoiceNumber) {

    return new Response<>(purchaseOrderService.getGrn(poCode, invoiceNumber));
  }

  /**
   * Returns the GRN that updateGrn hands back, not the request body it was given.
   */
  @PostMapping("/grn/update")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<GrnDTO> updateGrn(@RequestBody GrnDTO grnDTO) {

    return new Response<>(purchaseOrderService.updateGrn(grnDTO));
  }

  /**
   * Both po-code and invoice-number are required here, unlike the GRN filter where the invoice
   * number is optional.
   */
  @GetMapping("/line-items/")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<List<ManualEstimateLineItemExtendedDTO>> getLineItems(
      @RequestParam("po-code") String poCode,
      @RequestParam("invoice-number") String invoiceNumber) {

    return new Response<>(purchaseOrderService.getLineItems(poCode, invoiceNumber));
  }

  /**
   * The result is a Set, so each invoice number appears at most once.
   */
  @GetMapping("/invoice-numbers/")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<Set<String>> getInvoiceNumbers(@RequestParam("po-code") String poCode) {

    return new Response<>(purchaseOrderService.getInvoiceNumbers(poCode));
  }

  /**
   * The component-id segment must parse as a Long. A non-numeric value fails with a 400 rather
   * than falling through to another handler.
   */
  @GetMapping("/grn/{component-id}")
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key", dataType = "string", paramType = "header", required = true)
  public Response<List<GrnDTO>> filterGrn(@PathVariable("component-id") Long componentId) {

    return new Response<>(purchaseOrderService.getGrnComponent(componentId));
  }
}
