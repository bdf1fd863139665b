/*
 * Serves imports under /imports through ImportJobService: it uploads a file to run an import of a
 * given type, returns a sample file for a type, pages through import logs, and returns a stored
 * log file by key. Only the log listing adds logic of its own. It rejects page sizes above 100 and
 * page numbers below 1, then turns the one-based page number the client sends into the zero-based
 * index the service receives. The other handlers return what the service gives without changing
 * it.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.imports.ImportJobService;

import io.swagger.annotations.ApiImplicitParam;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/imports")
public class ImportController {

  private static final Logger log = LoggerFactory.getLogger(ImportController.class);
  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private ImportJobService importJobService;

  /**
   * The uploaded file and its import type are required. additional-param is optional and reaches
   * executeImport as null when it is absent.
   */
  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<ImportLog> importEntity(@RequestParam(name = "file") MultipartFile file,
      @RequestParam(name = "importtype") ImportType importType,
      @RequestParam(name = "additional-param", required = false) String additionalParam) {

    return new Response<>(importJobService.executeImport(file, importType, additionalParam));
  }

  /**
   * The path has no leading slash, and Spring joins it to the class path as /imports/sample. The
   * service's ResponseEntity, headers included, is returned as-is, and an IOException propagates
   * to Spring's error handling.
   */
  @RequestMapping(value = "sample", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public ResponseEntity<byte[]> downloadSample(@RequestParam(name = "importtype") ImportType importType)
      throws IOException {

    return importJobService.getSample(importType);
  }

  /**
   * importtype is required and may list several types. from, to and additionalparam are optional
   * and passed as null when they are absent.
   */
  @RequestMapping(value = "/importlogs", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public PaginatedResponse<ImportLog> getImportLogs(@RequestParam(name = "importtype") List<ImportType> importType,
      @RequestParam(name = "additionalparam", required = false) String additionalParam,
      @RequestParam(name = "from", required = false) Long from,
      @RequestParam(name = "to", required = false) Long to,
      @RequestParam(name = "page", required = false, defaultValue = "1") int page,
      @RequestParam(name = "size", required = false, defaultValue = "10") int size) {
    // Only an upper bound is enforced: size 101 is rejected, while zero or negative sizes still
    // reach the service.
    if (size > 100) {
      throw new ExpenseInvoicingException("Max page size can be 100");
    }
    // Rejects page 0 or any negative number before the conversion below could produce a negative
    // index.
    if (page < 1) {
      throw new ExpenseInvoicingException("Page number cannot be less than 1");
    }
    // Converts from a one-based to a zero-based page: page 1 becomes index 0 and page 3 becomes
    // index 2.
    return importJobService.getImportLogs(importType, additionalParam, from, to, page - 1, size);
  }

  /**
   * The key is passed through unchanged, and the service builds the whole response, including its
   * headers.
   */
  @RequestMapping(value = "/files", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public ResponseEntity<byte[]> getImportLogFile(@RequestParam(name = "key") String key) {
    return importJobService.getImportLogFile(key);
  }
}
