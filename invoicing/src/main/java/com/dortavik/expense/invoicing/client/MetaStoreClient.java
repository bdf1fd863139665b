/*
 * Declares the Feign client for the meta store, with its base URL taken from meta.store.feign.url.
 * It reads state details keyed by code, all locations, and pincode details for a list of codes.
 */
package com.dortavik.expense.invoicing.client;

import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.LocationDTO;
import com.dortavik.meta.dtos.PincodeDTO;
import com.dortavik.meta.dtos.StateDTO;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "meta", url = "#{'${meta.store.feign.url}'}")
public interface MetaStoreClient {

  /**
   * useIso is a primitive boolean, so the useiso parameter is always sent, false unless set. This
   * call and the pincode call carry no Authorization header.
   */
  @RequestMapping(value = "/states/map", method = RequestMethod.GET)
  Response<Map<String, StateDTO>> getStateCodeToDetailsMap(
      @RequestParam(value = "useiso", required = false) boolean useIso
  );

  @RequestMapping(value = "/location/all", method = RequestMethod.GET)
  Response<List<LocationDTO>> fetchAllLocations(
      @RequestHeader(name = "Authorization") String authorization
  );

  /**
   * Pincodes are sent in the code query parameter, and the reply maps string keys to PincodeDTO.
   */
  @RequestMapping(value = "/pincodes/", method = RequestMethod.GET)
  Response<Map<String, PincodeDTO>> getPincodesInfo(
      @RequestParam("code") final List<String> pincodes
  );
}
