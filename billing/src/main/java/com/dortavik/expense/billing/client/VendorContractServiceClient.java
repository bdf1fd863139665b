/*
 * Declares a Feign client for the vendor contract service, with its base URL from vcms.feign.url.
 * It fetches a rent contract profile, one contract by code, the active RLH contract for a vendor
 * at a given timestamp, and the RLH feeder vehicle list. FeignClientFallback implements this
 * interface and throws VMSException from each method.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractProfileDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederVehicleDTO;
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
@FeignClient(name = "vcm-service", url = "${vcms.feign.url}")
public interface VendorContractServiceClient {

    /**
     * contractCodes is a single String sent as the contract-code query parameter; this client
     * neither splits nor joins it.
     */
    @GetMapping("/contract/rent/profile")
    Response<RentContractProfileDTO> getRentContractProfileDTO(
            @RequestHeader(name = "Authorization") String token,
            @RequestParam(name = "contract-code") String contractCodes);

    /**
     * The contract code fills the {contractCode} path segment, keeping the trailing slash. The
     * expense type travels as an expense header rather than a query parameter.
     */
    @RequestMapping(value = "/contract/view/{contractCode}/", method = RequestMethod.GET)
    Response<RlhFeederContractDTO> viewRlhFeederContract(
            @RequestHeader(name = "Authorization") String token,
            @PathVariable(value = "contractCode") String contractCode,
            @RequestHeader(value = "expense") ExpenseType expenseType);

    @RequestMapping(value = "/contract/rlh/{vendor-code}/active", method = RequestMethod.GET)
    Response<RlhFeederContractDTO> getRlhActiveContract(
            @RequestHeader(name = "Authorization") String token,
            @PathVariable(value = "vendor-code") String vendorCode,
            @RequestParam(value = "timestamp") Long timeStamp);

    /**
     * Takes only the token and returns the whole vehicle list, with no filter parameter.
     */
    @RequestMapping(value = "/rlh/vehicle", method = RequestMethod.GET)
    Response<List<RlhFeederVehicleDTO>> getRlhFeederVehicles(@RequestHeader(name = "Authorization") String token);

}
