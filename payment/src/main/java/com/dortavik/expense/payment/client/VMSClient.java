/*
 * Declares a Feign client that fetches vendor and site details by code from the vms service at
 * vms.feign.url.
 */
package com.dortavik.expense.payment.client;

import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "vms", url = "${vms.feign.url}")
public interface VMSClient {

  @GetMapping(value = "/vendor")
  Response<VendorDTO> getVendorDetails(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestParam(name = "vendorCode") String vendorCode);

  @GetMapping(value = "/site")
  Response<SiteDTO> getSiteDetails(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestParam(name = "siteCode") String siteCode);
}
