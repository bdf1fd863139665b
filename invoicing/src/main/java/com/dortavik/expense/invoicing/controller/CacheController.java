/*
 * Exposes ICacheFactory over HTTP under /cache, with one endpoint that triggers refreshCache and
 * one that reads vendor locations for a line of business and a state code.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.compass.vendorcontractapi.dto.VendorLocationDTO;
import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cache")
public class CacheController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired private ICacheFactory cacheFactory;

  @RequestMapping(value = "/refresh", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public void refreshCaches() {
    // A plain GET with no parameters triggers this, and the void return yields an empty response
    // body.
    cacheFactory.refreshCache();
  }

  @RequestMapping(value = "/location/{line-of-business}/{state-code}", method = RequestMethod.GET)
  @ApiImplicitParam(
    name = AUTHORIZATION_KEY,
    value = "Authorization Key",
    required = true,
    dataType = "string",
    paramType = "header"
  )
  public Response<List<VendorLocationDTO>> getLocationByState(
      @PathVariable("line-of-business") LineOfBusiness lineOfBusiness,
      @PathVariable("state-code") String stateCode) {
    // The line-of-business segment must match a LineOfBusiness constant name or binding fails
    // before this call, and the state code is passed through unchanged.
    return new Response<>(cacheFactory.getLocationByState(lineOfBusiness, stateCode));
  }
}
