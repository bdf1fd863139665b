/*
 * Declares a Feign client that posts to the audit service, whose base URL comes from the
 * audit.feign.url property.
 */
package com.dortavik.expense.payment.client;

import com.dortavik.expense.payment.dto.AuditServiceFilterDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.audit.AuditTrail;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "audit", url = "${audit.feign.url}")
public interface AuditServiceClient {

  /**
   * The filter is sent as the JSON body, and paging goes in the page and size query parameters;
   * the call returns the audit trail wrapped in a Response.
   */
  @PostMapping(value = "/audit/v2/retrieve")
  Response<AuditTrail> retrieveAuditLogsV2(@RequestBody AuditServiceFilterDTO filter,
      @RequestParam(name = "page") int page, @RequestParam(name = "size") int size);
}
