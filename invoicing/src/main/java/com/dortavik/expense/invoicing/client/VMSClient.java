/*
 * Declares a declarative HTTP client for a remote vendor service whose base URL comes from the
 * vms.feign.url property. Spring Cloud OpenFeign generates the implementation at startup, and each
 * method maps to one endpoint. Callers pass an Authorization header value on every call. Every
 * response arrives wrapped in the shared Response type, which callers unwrap themselves. The
 * methods share no state and can be called in any order.
 */
package com.dortavik.expense.invoicing.client;

import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.ExpenseComponentDTO;
import com.dortavik.vms.dtos.ItemDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSearchDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.dtos.VendorSpocDTO;
import com.dortavik.vms.dtos.VendorStateAddressDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "vms", url = "${vms.feign.url}")
public interface VMSClient {

  /**
   * Feign expands each Set into repeated query parameters, with enums sent by name: codes {A, B}
   * and types {X} become vendor-code=A&vendor-code=B&expense-type=X.
   */
  @GetMapping(value = "/vendor-setting")
  Response<List<VendorSettingDTO>> getVendorSettings(
      @RequestHeader("Authorization") String token, @RequestParam("vendor-code") Set<String> vendorCodes,
      @RequestParam("expense-type") Set<ExpenseType> expenseTypes);

  /**
   * The vendor code is encoded into the path segment rather than sent as a query parameter, while
   * the expense type goes on the query string.
   */
  @GetMapping(value = "/vendor/spoc/{vendorcode}")
  Response<List<VendorSpocDTO>> getVendorSpocs(@RequestHeader("Authorization") String token,
                                               @PathVariable(name = "vendorcode") String vendorCode,
                                               @RequestParam(name = "expense-type") ExpenseType expenseType);

  /**
   * The query parameter is named vendorCode here but vendor-code on the settings endpoint. Each
   * name must match its server endpoint exactly.
   */
  @GetMapping(value = "/vendor")
  Response<VendorDTO> getVendorDetails(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestParam(name = "vendorCode") String vendorCode);

  @GetMapping(value = "/vendor/search")
  Response<Set<VendorSearchDTO>> getVendorNameDetails(@RequestHeader(name = "Authorization") String token,
                                                      @RequestParam(name = "pattern") String vendorName);

  @GetMapping(value = "/vendor-setting/{vendorcode}")
  Response<VendorSettingDTO> getVendorSetting(@RequestHeader(name = "Authorization") String bearerToken,
                                              @RequestHeader(name = "Expense") ExpenseType expense,
                                              @PathVariable("vendorcode") String vendorCode);

  @GetMapping(value = "/vendor/address")
  Response<VendorStateAddressDTO> getAddressByAddressIdentifier(@RequestHeader(name = "Authorization") String bearerToken,
                                                                @RequestParam(name = "expense-type") ExpenseType expenseType,
                                                                @RequestParam(name = "address-identifier")String addressIdentifier);

  @GetMapping(value = "/site")
  Response<SiteDTO> getSiteDetails(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestParam(name = "siteCode") String siteCode);

  /**
   * Takes an expense type and a site code and returns a list of strings.
   */
  @GetMapping(value = "/vendor/site/spoc")
  Response<List<String>> getVendorEmail(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestParam(name = "expense-type") ExpenseType expenseType,
      @RequestParam(name = "site-code") String siteCode);

  /**
   * POST with the address codes as a JSON array body and the expense type on the query string. The
   * response is a list of strings.
   */
  @PostMapping("vendor/site/invoicing-applicable-address")
  Response<List<String>> getInvoicingApplicableAddressCodes(@RequestHeader(name = "Authorization") String authorization,
                                                            @RequestParam(name = "expense-type") ExpenseType expenseType,
                                                            @RequestBody Set<String> addressCode);

  /**
   * The address codes go as a JSON array body, and the reply is a string-to-string map.
   */
  @PostMapping("site/gstin")
  Response<Map<String, String>> getVendorGSTINByAddressCodes(@RequestHeader(name = "Authorization") String authorization,
                                                             @RequestBody Set<String> addressCodes);

  /**
   * Sends the whole item list as JSON and receives a single Boolean for the list as a whole.
   */
  @RequestMapping(value = "/item/validate", method = RequestMethod.POST)
  Response<Boolean> validate(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestBody List<ItemDTO> itemDTOS);

  @RequestMapping(value = "/item/get-by-code", method = RequestMethod.POST)
  Response<List<ItemDTO>> getItems(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestBody List<String> codes);

  @RequestMapping(value = "/expense-component", method = RequestMethod.GET)
  Response<List<ExpenseComponentDTO>> getExpenses(@RequestHeader(name = "Authorization") String authorization);

  /**
   * Query parameter names are case-sensitive on the wire, so endOFMonth keeps its exact spelling
   * even though the Java parameter is endOfMonth.
   */
  @RequestMapping(value = "/vendor-setting/all", method = RequestMethod.GET)
  Response<Collection<VendorSettingDTO>> getVendorSettingAll(@RequestHeader("Authorization") String authorization,
                                                             @RequestParam(value = "triggerDay") Integer triggerDay,
                                                             @RequestParam(value = "endOFMonth") Boolean endOfMonth);
}
