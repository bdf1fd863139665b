/*
 * Declares a Feign client for the VMS service, with its base URL from vms.feign.url. It reads
 * vendor and site data: billing addresses, site card details, vendor search, vendor settings, site
 * states, single site and vendor records, site spoc details, and vendor details by code. Each
 * method sends the caller's token in the Authorization header, and several add an expense-type
 * query parameter. Lists of codes travel as a request body in some methods and as query parameters
 * in others, so callers must follow each method's form.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.ContractVendorDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.SiteExpenseCardDetailsDTO;
import com.dortavik.vms.dtos.SiteSpocDetailDTO;
import com.dortavik.vms.dtos.VendorAddressIdentifierDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSearchDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.dtos.VendorSiteSearchDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "vms-service", url = "${vms.feign.url}")
public interface VMSServiceClient {

    /**
     * The address set is sent as the body of this GET request, and the expense type goes as a
     * query parameter.
     */
    @GetMapping("/vendor/state/address")
    Response<List<VendorAddressIdentifierDTO>> getBillingAddress(
            @RequestHeader("Authorization") String authorization,
            @RequestParam(name = "expense-type") ExpenseType expenseType,
            @RequestBody Set<VendorAddressIdentifierDTO> vendorAddresses);

    /**
     * Site codes are posted as a body list, so a long list does not lengthen the URL. The expense
     * type goes as a query parameter.
     */
    @PostMapping("/vendor/site/card-details")
    Response<List<SiteExpenseCardDetailsDTO>> getSiteCardDetails(
            @RequestHeader("Authorization") String authorization,
            @RequestParam(name = "expense-type") ExpenseType expenseType, @RequestBody List<String> siteCodes);

    /**
     * The pattern is passed unchanged as the pattern query parameter; no escaping or matching
     * happens in this client.
     */
    @GetMapping("/vendor/search")
    Response<List<VendorSearchDTO>> getVendorDetails(@RequestHeader("Authorization") String authorization,
                                                     @RequestParam(name = "pattern") String pattern);

    /**
     * Both sets are encoded as query parameters, so every vendor code and expense type adds to the
     * URL length.
     */
    @RequestMapping(value = "/vendor-setting", method = RequestMethod.GET)
    Response<List<VendorSettingDTO>> getVendorSettings(
            @RequestHeader("Authorization") String authorization,
            @RequestParam(value = "vendor-code") Set<String> vendorCodes,
            @RequestParam(value = "expense-type") Set<ExpenseType> expenseTypes);

    /**
     * Site codes are posted in the body, and the reply is a plain String-to-String map.
     */
    @RequestMapping(value = "/vendor/site/get-states", method = RequestMethod.POST)
    Response<Map<String, String>> getSiteStateByCode(
            @RequestHeader("Authorization") String authorization,
            @RequestBody List<String> siteCodes);

    /**
     * Fetches one site; the query key is the camelCase siteCode, unlike the hyphenated keys used
     * elsewhere in this client.
     */
    @RequestMapping(value = "/site", method = RequestMethod.GET)
    Response<SiteDTO> getSiteDetails(@RequestHeader("Authorization") String authorization,
                                     @RequestParam(name = "siteCode") String siteCode);

    /**
     * Fetches one vendor; as with getSiteDetails, the query key is the camelCase vendorCode.
     */
    @RequestMapping(value = "/vendor", method = RequestMethod.GET)
    Response<VendorDTO> getVendor(@RequestHeader("Authorization") String authorization,
                                  @RequestParam(name = "vendorCode") String vendorCode);

    /**
     * Site codes go as query parameters here, whereas getSiteCardDetails and getSiteStateByCode
     * post them in the body.
     */
    @RequestMapping(value = "vendor/site/spoc-detail", method = RequestMethod.GET)
    public Response<List<SiteSpocDetailDTO>> getSiteSpocDetail(@RequestHeader("Authorization") String token,
                                                               @RequestParam(name = "expense-type") ExpenseType expenseType,
                                                               @RequestParam(name = "siteCodes") Collection<String>
                                                                       siteCodes);

    /**
     * The collection named siteName is posted whole as the request body, with no expense type.
     */
    @RequestMapping(value = "vendor/site/vendor-details", method = RequestMethod.POST)
    public Response<List<VendorSiteSearchDTO>> getSiteVendorDetail(@RequestHeader("Authorization") String token,
                                                                   @RequestBody Collection<String> siteName);

    /**
     * Vendor codes are posted as the body, with the expense type as a query parameter.
     */
    @RequestMapping(value = "/vendor/vendor-details", method = RequestMethod.POST)
    Response<List<ContractVendorDTO>> getVendorDetailsByCode(
            @RequestHeader(name="Authorization") String token, @RequestParam(name = "expense-type") ExpenseType expenseType,
            @RequestBody List<String> vendorCodes);

}
