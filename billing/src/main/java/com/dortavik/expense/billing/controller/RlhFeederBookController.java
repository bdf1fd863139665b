/*
 * Serves RLH feeder books under /rlh, covering section and invoice reads, spot price, spot status,
 * trip km and book-type updates, vendor tagging, adjustment and invoice posts, a market vendor
 * list and intake of feeder data. The expense type is never read from a request; where a shared
 * service needs one, ExpenseType.RLH_FEEDER is passed as a constant. Adjustment and billing
 * address posts go through ExpenseService, data intake goes to ZoomVendorPayoutService, and all
 * other calls go to RlhFeederBookService.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.RlhFeederAdHocChargeDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhBookTypeRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhFeederDataRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhSpotPriceRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhSpotStatusRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhTripKmRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhVendorTagRequestDTO;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.ZoomVendorPayoutService;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rlh")
public class RlhFeederBookController {

  /**
   * This service is also used by the rent controller, but here it is always called with
   * RLH_FEEDER.
   */
  @Autowired
  private ExpenseService expenseService;
  /**
   * Owns every book-specific read and update in this controller.
   */
  @Autowired
  private RlhFeederBookService rlhFeederBookService;
  /**
   * Receives the feeder payload posted to /rlh itself.
   */
  @Autowired
  private ZoomVendorPayoutService zoomVendorPayoutService;

  /**
   * Post the adjustment charge details.
   *
   * @param adjustmentChargeListDTO
   */
  @RequestMapping(value = "/adjustment-charge", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postAdjustmentCharges(@RequestBody @Valid AdjustmentChargeListDTO adjustmentChargeListDTO) {
    // The type is fixed rather than derived from the book code, so any book code in the body is
    // posted as an RLH feeder adjustment.
    expenseService.postAdjustmentCharges(ExpenseType.RLH_FEEDER, adjustmentChargeListDTO);
  }

  /**
   * Parameters bind by name, so listing book-code before header in Java does not matter. The
   * header value must name a BookDetailSectionHeader constant. The payload is declared as Object,
   * so its JSON shape is whatever the service returns for that section.
   */
  @RequestMapping(value = "/section/{header}/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Object> getSectionDetails(@PathVariable(value = "book-code") String bookCode,
      @PathVariable(value = "header") BookDetailSectionHeader header) {
    return new Response<>(rlhFeederBookService.getSectionDetail(bookCode, header));
  }

  @RequestMapping(value = "/spot-price/{book-code}", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<RlhFeederAdHocChargeDTO> updateSpotPrice(@PathVariable(value = "book-code") String bookCode,
      @RequestBody RlhSpotPriceRequestDTO spotPriceDTO) {
    // The ad-hoc charge DTO returned by the service is sent back, so the caller gets it without a
    // second read.
    return new Response<>(rlhFeederBookService.updateSpotPrice(bookCode, spotPriceDTO));
  }

  @RequestMapping(value = "/thc-km/{book-code}", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void updateTripKm(@PathVariable(value = "book-code") String bookCode, @RequestBody RlhTripKmRequestDTO tripKmRequestDTO) {
    // This handler is void, so Spring answers with an empty body when the update completes without
    // an exception.
    rlhFeederBookService.updateTripKm(bookCode, tripKmRequestDTO);
  }

  @RequestMapping(value = "/spot-status/{book-code}", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<RlhFeederAdHocChargeDTO> updateSpotStatus(@PathVariable(value = "book-code") String bookCode,
      @RequestBody RlhSpotStatusRequestDTO spotStatusDTO) {
    // Like the spot-price update, this returns the service's ad-hoc charge DTO for the book.
    return new Response<>(rlhFeederBookService.updateSpotStatus(bookCode, spotStatusDTO));
  }

  /**
   * Uses POST while the other book updates use PUT; the book code comes from the path and the rest
   * from the body.
   */
  @RequestMapping(value = "/book-type/{book-code}", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void convertBookType(@PathVariable(value = "book-code") String bookCode, @RequestBody RlhBookTypeRequestDTO bookTypeDTO) {
    rlhFeederBookService.updateBookType(bookCode, bookTypeDTO);
  }

  @RequestMapping(value = "/vendor-tag", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void tagToCompassVendor(@RequestBody RlhVendorTagRequestDTO vendorTagRequestDTO) {
    // Tagging takes only the request body; no book code appears in the path.
    rlhFeederBookService.tagCompassVendor(vendorTagRequestDTO);
  }


  /**
   * Post the invoice details.
   *
   * @param billingAddressDetailDTO
   */
  @RequestMapping(value = "/invoice-details", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postInvoiceDetailById(@RequestBody @Valid BillingAddressDetailDTO billingAddressDetailDTO) {
    // As with adjustments, the billing address is posted under RLH_FEEDER whatever book code the
    // body holds.
    expenseService.postBillingAddressDetail(ExpenseType.RLH_FEEDER, billingAddressDetailDTO);
  }

  /**
   * Get the invoice details.
   *
   * @param bookCode
   * @return Response
   */
  @RequestMapping(value = "/invoice-details/{book-code}", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<BillingAddressDetailDTO> getInvoiceDetailByCode(@PathVariable(name = "book-code") String bookCode) {
    // This read counterpart of the invoice post is served by RlhFeederBookService rather than
    // ExpenseService.
    return new Response<>(rlhFeederBookService.getBillingAddressDTO(bookCode));
  }

  /**
   * Hands the RLH feeder data over to the vendor payout handling.
   *
   * @param requestDTO
   * @throws ConsumerRecordMalformedException
   */
  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void create(@RequestBody RlhFeederDataRequestDTO requestDTO) throws ConsumerRecordMalformedException {
    // Mapped to the empty path, so a POST to /rlh itself lands here. The body is not validated and
    // is passed whole to handleEvent, and a ConsumerRecordMalformedException from it propagates
    // out of the handler.
    zoomVendorPayoutService.handleEvent(requestDTO);
  }

  @RequestMapping(value = "/market-vendor", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<List<String>> getMarketVendors() {
    // Takes no input and returns the market vendors as plain strings.
    return new Response<>(rlhFeederBookService.getMarketVendors());
  }
}
