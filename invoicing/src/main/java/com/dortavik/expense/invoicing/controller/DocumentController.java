/*
 * Handles document upload, download and deletion under /documents, turning request parameters into
 * DocumentService calls and wrapping results in Response. Uploads either attach a batch of files
 * to an entity type with an optional sub-type and entity and session identifiers, or store a
 * single file through the local route. Downloads are keyed by file hash or vendor code, or return
 * the sample from getSampleBoq. The delete-all endpoint is the only one that also uses
 * RemarkService, clearing remarks for the same entity types and identifier.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.enums.DocumentSubType;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.RemarkService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/documents")
public class DocumentController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired private DocumentService documentService;

  @Autowired private RemarkService remarkService;

  /**
   * Only entity-type and document-list are required, and omitted optional values arrive as null.
   * All files in the multipart array go to one uploadDocument call, whose list result is returned.
   */
  @RequestMapping(value = "/upload", method = RequestMethod.POST)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<List<DocumentMetaDataDTO>> upload(
      @RequestParam("entity-type") EntityType entityType,
      @RequestParam(value = "sub-type", required = false) DocumentSubType subType,
      @RequestParam(value = "entity-identifier", required = false) String entityIdentifier,
      @RequestParam(value = "session-identifier", required = false) String sessionIdentifier,
      @RequestParam("document-list") MultipartFile[] documentList) {
    return new Response<>(
        documentService.uploadDocument(
            documentList, entityIdentifier, entityType, subType, sessionIdentifier));
  }

  /**
   * This shares the upload name through overloading but is a separate route that takes a single
   * part named document.
   */
  @RequestMapping(value = "/local-upload", method = RequestMethod.POST)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<DocumentMetaDataDTO> upload(@RequestParam("document") MultipartFile file) {
    return new Response<>(documentService.localUploadDocument(file));
  }

  @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response delete(
      @RequestParam(name = "file-hash") String fileHash,
      @RequestParam(name = "session-identifier", required = false) String sessionIdentifier) {
    // The session-identifier is null when omitted, and the returned Response carries no payload.
    documentService.deleteDocument(fileHash, sessionIdentifier);
    return new Response<>();
  }

  @RequestMapping(value = "/download", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<byte[]> download(@RequestParam(name = "file-hash") String fileHash) {
    return new Response<>(documentService.downloadBase64FileByFileHash(fileHash));
  }

  @RequestMapping(value = "/download/{code}", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<byte[]> downloadForVendor(
      @PathVariable(name = "code") String vendorCode) {
    // Spring matches the literal /download/boq route ahead of this template, so a vendor code of
    // exactly "boq" returns the sample.
    return new Response<>(documentService.getBoqFile(vendorCode));
  }

  @RequestMapping(value = "/download/boq", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<byte[]> downloadSample() {
    return new Response<>(documentService.getSampleBoq());
  }

  @RequestMapping(value = "/delete-all/{entity-identifier}", method = RequestMethod.DELETE)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response delete(
      @RequestParam(name = "entity-type") List<EntityType> entityTypes,
      @PathVariable(name = "entity-identifier") String entityIdentifier) {
    // Documents are removed before remarks, so if this call throws, remarkService.delete is not
    // reached, and nothing in this method undoes a step that has already run.
    documentService.deleteDocumentByTypeAndIdentifier(entityTypes, entityIdentifier);
    remarkService.delete(entityTypes, entityIdentifier);
    return new Response<>();
  }
}
