/*
 * Declares a Feign client that fetches all hub locations from the prime location service, with its
 * base URL from prime.location.feign.url.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.compass.vendorcontractapi.dto.PrimeLocationResponseDTO;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@FeignClient(name = "prime", url = "#{'${prime.location.feign.url}'}")
public interface PrimeLocationClient {

    /**
     * The result is a bare list, not a Response wrapper, so there is no status to check before
     * use.
     */
    @RequestMapping(value = "api/v1/master/location/hub/all", method = RequestMethod.GET)
    List<PrimeLocationResponseDTO> getLocations(@RequestHeader(name = "Authorization") String token);

}
