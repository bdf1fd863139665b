/*
 * Declares a Feign HTTP client for the expense-invoicing service, with its base URL read from the
 * expense.invoicing.feign.url property. Spring Cloud OpenFeign builds the implementation at
 * runtime, so callers inject the interface and each method call becomes one HTTP request.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "expense-invoicing", url = "#{'${expense.invoicing.feign.url}'}")
public interface ExpenseInvoicingClient {

    /**
     * Sends a GET for provision summaries, with the caller's token in the Authorization header and
     * the expense type and end time as query parameters. The list comes back inside a Response
     * wrapper that callers must unwrap.
     */
    @RequestMapping(value = "estimate/change-log/provision", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string",
            paramType = "header")
    Response<List<ProvisionSummaryDTO>> getProvision(@RequestHeader(name = "Authorization") String token,
                                                     @RequestParam(value = "expense-type") ExpenseType expenseType,
                                                     @RequestParam(value = "end-time") Long endTime);
}
