/*
 * Exposes one POST endpoint, /invoicing/components. It passes the Expense header and a JSON list
 * of component codes to InvoicingService.readComponents and returns the resulting component DTOs
 * in a Response envelope.
 */
package com.dortavik.expense.billing.controller;

import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.service.invoicing.InvoicingService;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/invoicing")
public class InvoicingController {

  @Autowired
  private InvoicingService invoicingService;

  @RequestMapping(value = "/components",
      method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization",
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<List<InvoicingComponentDTO>> readComponents(
      @RequestHeader("Expense") final ExpenseType expenseType,
      @RequestBody
      final List<String> componentCodes) {

    // The Expense header is required by default, so a missing or unknown value fails binding
    // before readComponents runs. The header value is forwarded to the service as-is together with
    // the code list.
    return new Response<>(invoicingService.readComponents(expenseType, componentCodes));
  }
}
