/*
 * Exposes estimate endpoints under /master/estimate. Each endpoint hands its path and query values
 * straight to VendorApprovalService and wraps the service's result in a Response. The controller
 * keeps no state of its own, so any rule about keys, statuses or files is applied by the service
 * rather than here.
 */
package com.dortavik.expense.invoicing.controller.unauth;

import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.service.VendorApprovalService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/master/estimate")
public class MasterVendorController {

  /**
   * Header name declared to Swagger for the status-change endpoint only; nothing in this class
   * reads the header itself.
   */
  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private VendorApprovalService vendorApprovalService;


  /**
   * Spring binds the action segment to an EstimateStatus constant by name, so a segment matching
   * no constant fails before the service is called. The reason parameter is optional and arrives
   * as null when omitted.
   */
  @RequestMapping(value = "/vendor/change-status/{key}/{action}", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<Boolean> changeEstimateStatusByVendor(@PathVariable("key") String key,
      @PathVariable("action") EstimateStatus action,
      @RequestParam(value = "reason", required = false) String reason) {
    return new Response<>(vendorApprovalService.changeEstimateStatusByVendor(key, action, reason));
  }

  /**
   * Returns whatever the service finds for the UUID, wrapped without further checks.
   */
  @RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
  public Response<EstimateDTO> getEstimateInfoByUUID(@PathVariable("uuid") String uuid) {
    return new Response<>(vendorApprovalService.getEstimateInfoByUUID(uuid));
  }

  /**
   * documenttype binds to DocumentType by name. Both estimate-type and estimate-number are
   * required, and estimate-number may be repeated or comma-separated to pass several numbers in
   * one request.
   */
  @RequestMapping(value = "/download/{documenttype}", method = RequestMethod.GET)
  public Response<FileDTO> download(@PathVariable("documenttype") DocumentType documentType,
      @RequestParam("estimate-type") EstimateType estimateType,
      @RequestParam("estimate-number") List<String> estimateNumbers) {
    return new Response<>(vendorApprovalService.download(documentType, estimateType, estimateNumbers));
  }
}
