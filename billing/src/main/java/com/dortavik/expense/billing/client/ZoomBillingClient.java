/*
 * Declares a Feign client that looks up consignment book records in the zoom billing service for a
 * batch of consignment codes. Its base URL comes from zoom.billing.feign.url.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.response.Response;
import com.dortavik.zoom.billing.dto.ConsignmentBookDTO;

import java.util.Collection;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "zoom-billing", url = "#{'${zoom.billing.feign.url}'}")
public interface ZoomBillingClient {

    @GetMapping("/master/cnbook")
    Response<List<ConsignmentBookDTO>> fetchConsignments(
            @RequestHeader(name = "Business") ServiceType business,
            @RequestParam Collection<String> consignmentCodes);
}
