/*
 * Exposes request-for-quotation operations under /rfq as thin handlers that each delegate to one
 * RfqService call. Most endpoints are keyed by an RFQ code, while the vendor view and the document
 * upload and download are keyed by a uuid. A single POST either creates an RFQ or duplicates one,
 * depending on whether the body already carries a code. The document upload and download endpoints
 * declare no Authorization header in the API docs, unlike the others. No state is kept here; all
 * rules live in the service.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLineItemDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLiteDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqVendorDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularRfqDTO;
import com.dortavik.expense.invoicing.service.rfq.RfqService;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/rfq")
public class RfqController {
  /**
   * Used only to document the required header in Swagger; no handler reads it directly.
   */
  private static final String AUTHORIZATION_HEADER_KEY = "Authorization";

  @Autowired private RfqService rfqService;

  @PostMapping("")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<RfqDTO> createRfq(@RequestBody @Valid RfqDTO rfqDTO) {
    // StringUtils.isBlank treats null, empty and whitespace-only codes alike, so these bodies are
    // created as new RFQs. Any body with a non-blank code goes to duplicate instead.
    if (StringUtils.isBlank(rfqDTO.getCode())) {
      return new Response<>(rfqService.create(rfqDTO));
    }
    return new Response<>(rfqService.duplicate(rfqDTO));
  }

  @GetMapping("/view/{code}")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<RfqDTO> view(@PathVariable("code") String code) {
    // Returns the full RfqDTO for the code, as built by the service.
    return new Response<>(rfqService.view(code));
  }

  @GetMapping("/view/tabular/pr/{code}")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<TabularRfqDTO> viewTabPr(@PathVariable("code") String code) {
    // Uses the service's PR-specific tabular view (viewPr) rather than tabularView, which
    // /view/tabular/{code} uses.
    return new Response<>(rfqService.viewPr(code));
  }


  @GetMapping("/validate-for-pr/{code}")
  @ApiImplicitParam(
      name = AUTHORIZATION_HEADER_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header"
  )
  public void present(@PathVariable("code") String code) {
    // Returns nothing on success, so the result is signalled only by whether validateForPrCreation
    // throws, which reaches the caller as an error response.
    rfqService.validateForPrCreation(code);
  }

  
  @GetMapping("/view/tabular/{code}")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<TabularRfqDTO> viewTabular(@PathVariable("code") String code) {
    // Same tabular shape as the PR view above, but built by tabularView.
    return new Response<>(rfqService.tabularView(code));
  }

  @GetMapping("/filter")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public PaginatedResponse<RfqLiteDTO> filterRfqs(
      @RequestParam(value = "codes", required = false) List<String> codes,
      @RequestParam(value = "expenses", required = false) List<String> expenseTypes,
      @RequestParam(value = "created-from") Long createdFrom,
      @RequestParam(value = "created-to") Long createdTo,
      @RequestParam(value = "cutoff-from", required = false) Long cutoffFrom,
      @RequestParam(value = "cutoff-to", required = false) Long cutoffTo,
      @RequestParam(value = "page", defaultValue = "1") int pageNumber,
      @RequestParam(value = "size", defaultValue = "10") int pageSize) {
    // The service already returns a PaginatedResponse, so it is returned unwrapped. The page
    // number is passed on as given, with a default of 1. created-from and created-to are required,
    // while codes, expense types and the cutoff bounds may be null. The service takes the dates
    // first, in a different order from the request parameters.
    return rfqService.filter(
        createdFrom, createdTo, cutoffFrom, cutoffTo, codes, expenseTypes, pageNumber, pageSize);
  }

  @PostMapping("/components/{code}")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<List<RfqLineItemDTO>> filterRfqComponents(
      @PathVariable(value = "code") String code) {
    // Mapped to POST although it only reads; the path code is the sole input.
    return new Response<>(rfqService.getRfqComponents(code));
  }

  @PostMapping("/view/vendor/{uuid}")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<RfqVendorDTO> viewForVendor(@PathVariable("uuid") String uuid) {
    // Looks the RFQ up by uuid rather than code and returns the vendor-facing RfqVendorDTO.
    return new Response<>(rfqService.viewForVendor(uuid));
  }

  @PostMapping("/documents/upload/{uuid}/")
  public Response<DocumentMetaDataDTO> uploadForRfq(
      @RequestPart("document") MultipartFile file,
      @PathVariable("uuid") String uuid,
      HttpServletRequest servletRequest) {
    // Stores the multipart part named "document" against the RFQ identified by uuid and returns
    // the metadata the service records for it; the mapped path ends with a trailing slash.
    return new Response<>(rfqService.uploadForRfq(uuid, file));
  }

  @RequestMapping(value = "/documents/download/{uuid}/", method = RequestMethod.GET)
  public Response<byte[]> download(
      @PathVariable("uuid") String uuid,
      @RequestParam(name = "file-hash") String fileHash) {
    // Both the uuid and the required file-hash go to the service, which locates the file by hash
    // within that RFQ.
    return new Response<>(rfqService.downloadBase64FileByFileHash(uuid, fileHash));
  }

  @GetMapping("/documents/{code}")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<List<DocumentMetaDataDTO>> viewDocs(@PathVariable("code") String code) {
    // Lists document metadata by RFQ code, whereas upload and download use the uuid.
    return new Response<>(rfqService.getDocuments(code));
  }

  @PostMapping("/vendor/response")
  @ApiImplicitParam(
    name = AUTHORIZATION_HEADER_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public void updateVendorResponse(@RequestBody @Valid RfqVendorDTO rfqDTO) {
    // The body is validated before the call; the handler returns void, so success is an empty
    // response with no Response wrapper.
    rfqService.updateVendorResponse(rfqDTO);
  }
}
