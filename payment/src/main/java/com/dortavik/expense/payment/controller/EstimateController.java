/*
 * Exposes one POST endpoint that takes a JSON array of strings and returns the
 * String-to-BigDecimal map computed by PayableEntityService.getOpenAmount, wrapped in the shared
 * Response envelope; the controller keeps no state.
 */
package com.dortavik.expense.payment.controller;

import com.dortavik.expense.payment.service.impl.PayableEntityService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/estimate")
public class EstimateController {

  @Autowired
  private PayableEntityService payableEntityService;

  @RequestMapping(value = "/open-amount", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<Map<String, BigDecimal>> getOpenAmount(@RequestBody @Valid List<String> entityIdentifiers) {
    // The list goes to the service unchanged, so an empty array arrives as an empty list, and any
    // exception the service throws becomes the request's error instead of a Response.
    return new Response<>(payableEntityService.getOpenAmount(entityIdentifiers));
  }

}
