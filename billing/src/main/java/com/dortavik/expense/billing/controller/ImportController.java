/*
 * Accepts file imports, serves sample files per import type and lists import logs page by page,
 * all under /imports, delegating the work to ImportJobService. Access is checked in code rather
 * than by annotation. When the optional Expense header is present, RoleUtils.validateImportRole
 * must approve the import type for that expense type, or the request fails with an
 * ExpenseBillingException. Without the header that check is skipped. The log listing takes no
 * Expense header and checks only its paging bounds.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.utils.RoleUtils;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/imports")
public class ImportController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private ImportJobService importJobService;

  @Autowired
  private ExpenseService expenseService;

  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<ImportLog> importEntity(
      @RequestHeader(name = "Expense", required = false) final ExpenseType expenseType,
      @RequestParam(name = "file") final MultipartFile file,
      @RequestParam(name = "importtype") final ImportType importType,
      @RequestParam(name = "additional-param", required = false) String additionalParam
  ) {
    // Both the role check and the adjustment override below depend on the header. Without it, the
    // client's additional-param is forwarded unchanged and no import role is checked here.
    if (expenseType != null) {
      boolean isValid = RoleUtils.validateImportRole(importType, expenseType);
      if (!isValid) {
        throw new ExpenseBillingException("Access denied");
      }
      if (ImportType.EXPENSE_OTHER_ADJUSTMENT_UPLOAD.equals(importType)) {
        // adjustment uploads take the expense type as their additional parameter
        additionalParam = expenseType.name();
      }
    }
    // The ImportLog from executeImport is returned wrapped in Response.
    return new Response<>(importJobService.executeImport(file, importType, additionalParam));
  }

  @RequestMapping(
      value = "sample",
      method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public ResponseEntity<byte[]> downloadSample(
      @RequestHeader(name = "Expense", required = false) final ExpenseType expenseType,
      @RequestParam(name = "importtype")
      final ImportType importType
  ) throws IOException {
    // Same header-dependent role check as importEntity, without any parameter rewriting.
    if (expenseType != null) {
      boolean isValid = RoleUtils.validateImportRole(importType, expenseType);
      if (!isValid) {
        throw new ExpenseBillingException("Access denied");
      }
    }
    // The service builds the sample's ResponseEntity, headers included, and the declared
    // IOException propagates out of this handler.
    return (importJobService.getSample(importType));
  }

  @RequestMapping(
      value = "/importlogs",
      method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public PaginatedResponse<ImportLog> getImportLogs(
      @RequestParam("importtype")
          List<ImportType> importType,
      @RequestParam(value = "additionalparam", required = false) String additionalParam,
      @RequestParam(value = "from", required = false) Long from,
      @RequestParam(value = "to", required = false) Long to,
      @RequestParam(value = "page", required = false, defaultValue = "1") int page,
      @RequestParam(value = "size", required = false, defaultValue = "10") int size) {
    // importtype may be repeated to filter by several types, and from and to reach the service as
    // null when absent. Only an upper bound is enforced on size: size=101 fails while size=100
    // passes.
    if (size > 100) {
      throw new ExpenseBillingException("Max page size can be 100");
    }
    if (page < 1) {
      throw new ExpenseBillingException("Page number cannot be less than 1");
    }
    // Clients count pages from 1, the service from 0. For example, page=1, size=10 asks for index
    // 0, and page=3 for index 2.
    return importJobService.getImportLogs(importType, additionalParam, from, to, page - 1, size);
  }

}
