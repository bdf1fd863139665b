/*
 * Declares a Feign client for the meta store service, with its base URL from meta.store.feign.url.
 * It covers three reads: all locations, a map of state details keyed by String, and diesel master
 * prices. Only the location call sends an Authorization header.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.finance.response.Response;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.DieselMasterResponseDTO;
import com.dortavik.meta.dtos.LocationDTO;
import com.dortavik.meta.dtos.StateDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "meta", url = "#{'${meta.store.feign.url}'}")
public interface MetaStoreClient {

    @RequestMapping(value = "/location/all", method = RequestMethod.GET)
    Response<List<LocationDTO>> fetchAllLocations(@RequestHeader(name = "Authorization") String token);

    /**
     * isIsoCode is a primitive boolean and can never be null, so the useiso parameter is always
     * sent despite required=false. It carries false when callers don't set it.
     */
    @RequestMapping(value = "/states/map", method = RequestMethod.GET)
    Response<Map<String, StateDTO>> getStateCodeToDetailsMap(
            @RequestParam(value = "useiso", required = false) boolean isIsoCode);

    /**
     * A null cityCodes or dateInMillis leaves that query parameter out, while source must always
     * be given. A set of several cities is sent under the single city key.
     */
    @RequestMapping(value = "/dieselmaster/v2", method = RequestMethod.GET)
    Response<DieselMasterResponseDTO> getExactPrices(
            @RequestParam(name = "city", required = false) Set<String> cityCodes,
            @RequestParam(name = "date", required = false) Long dateInMillis,
            @RequestParam(name = "source") DieselSource source);
}
