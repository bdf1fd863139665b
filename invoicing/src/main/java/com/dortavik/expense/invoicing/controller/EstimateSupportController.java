/*
 * Accepts a Velocity template as JSON under /support/estimate and stores it through
 * VelocityTemplateService.uploadVelocityTemplateToMongo. Any exception is caught, logged with its
 * full stack trace, and reported inside the Response with code 400 and the exception message, so
 * failures are never thrown to the caller.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.dto.VelocityTemplateDto;
import com.dortavik.expense.invoicing.service.VelocityTemplateService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/support/estimate")
public class EstimateSupportController {

  private static final String AUTHORIZATION_KEY = "Authorization";
  private static final Logger logger = LoggerFactory.getLogger(EstimateSupportController.class);

  @Autowired
  private VelocityTemplateService velocityTemplateService;

  @RequestMapping(value = "/velocity/upload", method = RequestMethod.POST)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response uploadVelocityTemplate(@RequestBody VelocityTemplateDto velocityTemplateDto) {
    // The 200 and 400 values are fields of the Response object; this method sets no HTTP status
    // itself. The catch covers every Exception, so even unexpected runtime errors come back as a
    // 400 Response.
    try {
      velocityTemplateService.uploadVelocityTemplateToMongo(velocityTemplateDto);
      return new Response(null, 200, "Success");
    } catch (Exception e) {
      logger.error("Failed to upload velocity template to mongo, error: {}", ExceptionUtils.getFullStackTrace(e));
      return new Response(null, 400, "Failed to upload velocity template to mongo : " + e.getMessage());
    }
  }
}
