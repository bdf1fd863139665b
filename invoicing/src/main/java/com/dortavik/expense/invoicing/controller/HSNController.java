/*
 * Maintains and queries HSN codes mapped to GST percentages under /hsn through HSNService: bulk
 * update, lookup by code, search by pattern and bulk delete. One more endpoint asks GSTService for
 * GST details between two state codes and does not use HSNService at all. Handlers hold no state
 * and pass their input straight through.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.HSNService;
import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.GstDetailsDTO;

import io.swagger.annotations.ApiImplicitParam;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/hsn")
public class HSNController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private HSNService hsnService;

  @Autowired
  private GSTService gstService;

  /**
   * Mapped to "/", so the full path is /hsn/ with a trailing slash. The body maps each code to its
   * percentage, and a JSON object cannot repeat a key after it is parsed into this Map, so each
   * code appears once per call.
   */
  @RequestMapping(value = "/", method = RequestMethod.POST)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response updateHSNCodes(@RequestBody Map<String, BigDecimal> codeVsGSTMap) {
    hsnService.updateHSNCodes(codeVsGSTMap);
    return new Response<>();
  }

  /**
   * Returns whatever percentage the service gives for the code, null included, wrapped in a
   * Response.
   */
  @RequestMapping(value = "/{code}", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<BigDecimal> getGstInPercentageAgainstHSNCode(
      @PathVariable(name = "code") String code
  ) {
    return new Response<>(hsnService.getGstPercentage(code));
  }

  /**
   * The search pattern is a path segment, so a pattern containing a slash will not match this
   * mapping.
   */
  @RequestMapping(value = "/search/{pattern}", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<List<String>> searchHsnCodes(@PathVariable(name = "pattern") String pattern) {
    return new Response<>(hsnService.searchHSNCodes(pattern));
  }

  /**
   * Despite the path, no HSN code is read: both state codes are required query parameters, and the
   * third argument to getGstDetails is fixed at one, so callers cannot change it through this
   * endpoint.
   */
  @RequestMapping(value = "/gst-distribution", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<GstDetailsDTO> getGstInPercentageByHSNAndStateCodes(
      @RequestParam(name = "state1") String stateCode1,
      @RequestParam(name = "state2") String stateCode2
  ) {
    return new Response<>(gstService.getGstDetails(stateCode1, stateCode2, BigDecimal.ONE));
  }

  /**
   * Shares the /hsn/ path with the update endpoint but answers DELETE. Although its name matches
   * the lookup method, it deletes the codes in the body. Because the body is a Set, duplicate
   * codes collapse into one before deleteCodes runs.
   */
  @RequestMapping(value = "/", method = RequestMethod.DELETE)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response getGstInPercentageAgainstHSNCode(@RequestBody Set<String> codes) {
    hsnService.deleteCodes(codes);
    return new Response<>();
  }
}
