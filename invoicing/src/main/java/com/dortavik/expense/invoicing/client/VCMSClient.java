/*
 * Declares the Feign client for the vendor contract service. Six methods call the same GET
 * contract/view/latest endpoint with identical headers and parameters, and differ only in the DTO
 * Feign decodes the payload into. The caller therefore picks the method whose DTO matches the
 * expense type it sends. Two more calls list a vendor's active contracts at a timestamp and fetch
 * a vendor's active RLH feeder contract.
 */
package com.dortavik.expense.invoicing.client;

import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.manpower.ManpowerContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "vcms-client", url = "#{'${vcms.feign.url}'}")
public interface VCMSClient {

  /**
   * Interface fields are implicitly public static final; every method uses this constant, so the
   * Authorization header name stays identical.
   */
  public static final String AUTHORIZATION_KEY = "Authorization";

  /**
   * Nothing here ties the expenseType header to the decoded type; the payload is always read as
   * RentContractDTO, so the header should name the matching expense type.
   */
  @RequestMapping(value = "contract/view/latest", method = RequestMethod.GET)
  Response<RentContractDTO> viewLatestRentContract(
      @RequestHeader(name = AUTHORIZATION_KEY) final String authToken,
      @RequestHeader(name = "expenseType") final ExpenseType expenseType,
      @RequestParam(name = "contractCodes") final List<String> contractCodes);

  /**
   * Sends the expense type and timestamp as query parameters instead of headers, and returns a
   * bare list of strings rather than the Response wrapper.
   */
  @GetMapping("active-by-timestamp")
  List<String> getActiveContractsByVendor(@RequestHeader(name = AUTHORIZATION_KEY) String authToken,
                                          @RequestParam("vendor-code") final String vendorCode,
                                          @RequestParam("expense-type") final ExpenseType expenseType,
                                          @RequestParam("timestamp") Long timestamp);
  /**
   * Same endpoint and parameters as the rent call above; only the decoded type differs, here
   * FaujiContractDTO.
   */
  @RequestMapping(value = "contract/view/latest", method = RequestMethod.GET)
  Response<FaujiContractDTO> viewFaujiLatestContract(
      @RequestHeader(name = AUTHORIZATION_KEY) final String authToken,
      @RequestHeader(name = "expenseType") final ExpenseType expenseType,
      @RequestParam(name = "contractCodes") final List<String> contractCodes);

  @RequestMapping(value = "contract/view/latest", method = RequestMethod.GET)
  Response<ManpowerContractDTO> viewManpowerLatestContract(
      @RequestHeader(name = AUTHORIZATION_KEY) final String authToken,
      @RequestHeader(name = "expenseType") final ExpenseType expenseType,
      @RequestParam(name = "contractCodes") final List<String> contractCodes);

  @RequestMapping(value = "contract/view/latest", method = RequestMethod.GET)
  Response<BPContractDTO> viewBPLatestContract(
      @RequestHeader(name = AUTHORIZATION_KEY) final String authToken,
      @RequestHeader(name = "expenseType") final ExpenseType expenseType,
      @RequestParam(name = "contractCodes") final List<String> contractCodes);

  @RequestMapping(value = "contract/view/latest", method = RequestMethod.GET)
  Response<RPContractDTO> viewRPLatestContract(
      @RequestHeader(name = AUTHORIZATION_KEY) final String authToken,
      @RequestHeader(name = "expenseType") final ExpenseType expenseType,
      @RequestParam(name = "contractCodes") final List<String> contractCodes);

  /**
   * Same endpoint again, decoded as RlhFeederContractDTO; the vendor-scoped variant below reaches
   * a different path.
   */
  @RequestMapping(value = "contract/view/latest", method = RequestMethod.GET)
  Response<RlhFeederContractDTO> viewLatestRlhContract(
      @RequestHeader(name = AUTHORIZATION_KEY) final String authToken,
      @RequestHeader(name = "expenseType") final ExpenseType expenseType,
      @RequestParam(name = "contractCodes") final List<String> contractCodes);

  /**
   * Unlike the other paths this one has a leading slash; the vendor code fills the vendor-code
   * segment, and the result is decoded as RlhFeederContractDTO.
   */
  @RequestMapping(value = "/contract/rlh/{vendor-code}/active", method = RequestMethod.GET)
  Response<RlhFeederContractDTO> viewLatestRlhVendorContract(
      @RequestHeader(name = AUTHORIZATION_KEY) final String authToken,
      @RequestHeader(name = "expenseType") final ExpenseType expenseType,
      @PathVariable(name = "vendor-code") final String vendorCode);
}
