/*
 * Purchase-order endpoints that mirror the estimate ones: a vendor changes an order's status by
 * key and action, or fetches the order by UUID. Both calls go directly to VendorApprovalService
 * with no checks of their own.
 */
package com.dortavik.expense.invoicing.controller.unauth;

import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.service.VendorApprovalService;
import com.dortavik.finance.response.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/master/purchase-order/")
public class MasterVendorProcurementController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private VendorApprovalService vendorApprovalService;


  /**
   * Any result of the service call is dropped and the caller gets an empty Response. A failure
   * therefore reaches the client only as an exception thrown by the service.
   */
  @RequestMapping(value = "/vendor/change-status/{key}/{action}", method = RequestMethod.GET)
  public Response changePurchaseOrderStatusByVendor(@PathVariable("key") String key,
      @PathVariable("action") StatusAction action,
      @RequestParam(value = "reason", required = false) String reason) {
    vendorApprovalService.changePurchaseOrderStatusByVendor(key, action, reason);
    return new Response<>();
  }

  /**
   * No leading slash is needed here because the class mapping already ends in one.
   */
  @RequestMapping(value = "{uuid}", method = RequestMethod.GET)
  public Response<PurchaseOrderResponseDTO> getPurchaseOrderByUUID(@PathVariable("uuid") String uuid) {
    return new Response<>(vendorApprovalService.getPurchaseOrderByUUID(uuid));
  }
}
