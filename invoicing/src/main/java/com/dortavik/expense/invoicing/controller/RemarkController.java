/*
 * Exposes remark operations under /remarks, where each handler makes one RemarkService call and
 * wraps the result in a Response. Creation binds request fields into a RemarkDTO. Listing turns
 * the one-based page parameter into the zero-based index the service takes. The RFI endpoint
 * passes the remark, the entity identifier and the recipients to the service in one call. Every
 * handler declares a required Authorization header for the API docs, though no handler here reads
 * it.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.compass.vendorcontractapi.dto.RemarkDTO;
import com.dortavik.expense.invoicing.dto.RFIMailDTO;
import com.dortavik.expense.invoicing.service.RemarkService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/remarks")
public class RemarkController {
  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired private RemarkService remarkService;

  @RequestMapping(value = "/create", method = RequestMethod.POST)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<RemarkDTO> create(@ModelAttribute RemarkDTO remarkDTO) {
    // @ModelAttribute binds request parameters or form fields rather than a JSON body, so callers
    // must send the remark as form data.
    return new Response<>(remarkService.create(remarkDTO));
  }

  @RequestMapping(value = "/download", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<byte[]> getDocumentFromS3(
      @RequestParam(name = "file-hash", required = true) String fileHash) {
    // fileHash is required, so a request without file-hash is rejected before this runs; the bytes
    // come back exactly as the service returns them.
    return new Response<>(remarkService.downloadFile(fileHash));
  }

  /**
   * Deletion is mapped to PUT, not DELETE, so callers must send PUT /remarks/delete/{id}; the
   * Boolean result comes straight from the service.
   */
  @RequestMapping(value = "/delete/{id}", method = RequestMethod.PUT)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<Boolean> delete(@PathVariable(name = "id") Long remarkId) {
    return new Response<>(remarkService.delete(remarkId));
  }

  @RequestMapping(value = "/{entity-identifier}", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<List<RemarkDTO>> getRemarks(
      @PathVariable(name = "entity-identifier") final String entityIdentifier,
      @RequestParam(name = "entity-type") final EntityType entityType,
      @RequestParam(name = "page", defaultValue = "1") final Integer pageNo,
      @RequestParam(name = "size", defaultValue = "10") final Integer resultsPerPage) {

    // The API counts pages from one while the service takes a zero-based index: the default page=1
    // becomes 0, and page=3 with size=10 becomes index 2 with 10 results.
    return new Response<>(
        remarkService.getByEntityTypeAndEntityIdentifier(entityType, entityIdentifier,
            pageNo - 1, resultsPerPage));
  }

  @RequestMapping(value = "/rfi-email", method = RequestMethod.POST)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response associateAndMailRFI(@RequestBody @Valid RFIMailDTO rfiMailDTO) {
    // @Valid applies the DTO's constraints before this call; once the service returns without
    // throwing, an empty Response is sent back.
    remarkService.associateAndSendEmail(
        rfiMailDTO.getRemarkDTO(), rfiMailDTO.getEntityIdentifier(), rfiMailDTO.getEmailTo());
    return new Response();
  }
}
