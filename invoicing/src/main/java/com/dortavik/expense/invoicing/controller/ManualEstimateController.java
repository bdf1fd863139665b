/*
 * Exposes REST endpoints under /manual that save and read manual estimates of two kinds, invoice
 * estimates and note estimates. Each write endpoint validates the JSON body, hands it to
 * ManualEstimateService and returns an empty Response, so a caller learns of a failure only
 * through an exception from that service. The read endpoints look up an estimate by its number, or
 * list the estimate numbers for an invoice number, and wrap what the service returns in a
 * Response.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateResponseDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualNoteEstimateRequestDTO;
import com.dortavik.expense.invoicing.service.ManualEstimateService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/manual")
public class ManualEstimateController {

  /**
   * Header name used by every endpoint's Swagger annotation, which only lists it as a required
   * parameter. No method here reads the header.
   */
  private static final String AUTHORIZATION_HEADER_KEY =
      "Authorization";

  @Autowired
  private ManualEstimateService manualEstimateService;

  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response createManualEstimate(
      @RequestBody @Valid ManualInvoiceEstimateRequestDTO manualEstimateDTO) {
    // @Valid makes Spring reject a body that fails its constraints before this line runs. The
    // false second argument is passed as is, and its effect is decided inside the service.
    manualEstimateService.upsertManualInvoiceEstimate(manualEstimateDTO, false);
    return new Response();
  }

  /**
   * Overloads createManualEstimate by parameter type, which Java allows because the body types
   * differ. Spring routes to it by the /note path, not by the name.
   */
  @RequestMapping(value = "/note", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response createManualEstimate(
      @RequestBody @Valid ManualNoteEstimateRequestDTO manualEstimateDTO) {
    manualEstimateService.upsertManualNoteEstimate(manualEstimateDTO);
    return new Response();
  }

  @RequestMapping(value = "/{estimate-number}", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<ManualInvoiceEstimateResponseDTO> getManualInvoiceEstimate(
      @PathVariable(value = "estimate-number") String estimateNumber) {
    // The raw Response constructor skips the compiler's check on the generic type in the
    // signature. Whatever the service returns is wrapped as the payload.
    return new Response(manualEstimateService.getManualInvoiceEstimate(estimateNumber));
  }

  @RequestMapping(value = "/note/{estimate-number}", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<ManualInvoiceEstimateResponseDTO> getManualNoteEstimate(
      @PathVariable(value = "estimate-number") String estimateNumber) {
    // Note lookups reuse the invoice response type declared in the signature.
    return new Response(manualEstimateService.getManualNoteEstimate(estimateNumber));
  }

  @RequestMapping(value = "/estimate-list", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_HEADER_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<List<String>> getManualEstimateNumberListByInvoiceNumber(
      @RequestParam(value = "invoice-number") String invoiceNumber) {
    // Spring prefers a literal path over a template, so GET /manual/estimate-list lands here and
    // not in getManualInvoiceEstimate. The invoice number comes from the query string.
    return new Response(manualEstimateService.getManualInvoiceEstimateNumbers(invoiceNumber));
  }
}
