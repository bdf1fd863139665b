/*
 * Implements the vendor contract client so that every method throws a VMSException with a fixed
 * message instead of returning a response. A caller therefore sees an exception, never a null or
 * empty result, when this implementation is the one invoked.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractProfileDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederVehicleDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.vms.exceptions.VMSException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * It is registered as a bean so Spring can supply it by class. It holds no state beyond the
 * logger, so one instance can serve concurrent calls.
 */
@Component
public class FeignClientFallback implements VendorContractServiceClient {

    private static final Logger log = LoggerFactory.getLogger(FeignClientFallback.class);

    @Override
    public Response<RentContractProfileDTO> getRentContractProfileDTO(String token, String contractCodes) {
        // The contract code argument is ignored, so the message cannot tell a caller which
        // contract was requested.
        throw new VMSException("Failed to fetch profileDTO from VCMS");
    }

    @Override
    public Response<RlhFeederContractDTO> viewRlhFeederContract(String token, String contractCode, ExpenseType expenseType) {
        throw new VMSException("Failed to fetch contract");
    }

    @Override
    public Response<RlhFeederContractDTO> getRlhActiveContract(String token, String vendorCode, Long timeStamp) {
        // This uses the same message as viewRlhFeederContract, so the two lookups cannot be told
        // apart by message alone.
        throw new VMSException("Failed to fetch contract");
    }

    @Override
    public Response<List<RlhFeederVehicleDTO>> getRlhFeederVehicles(String token) {
        // The token is not used, and nothing is retried or cached; the exception is thrown at
        // once.
        throw new VMSException("Failed to fetch rlh feeder vehicles");
    }
}
