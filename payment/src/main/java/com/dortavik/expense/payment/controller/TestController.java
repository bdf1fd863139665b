/*
 * Registered only when the production Spring profile is not active, so its /test endpoint exists
 * only in other environments. Its one POST handler passes a NoteEstimateDTO body straight to
 * PayableEntityService.createPayableEntity.
 */
package com.dortavik.expense.payment.controller;

import com.dortavik.expense.invoicing.dto.NoteEstimateDTO;
import com.dortavik.expense.payment.dao.mysql.PaymentBatchDao;
import com.dortavik.expense.payment.service.impl.PayableEntityService;
import com.dortavik.expense.payment.service.impl.PaymentBatchService;

import io.swagger.annotations.ApiImplicitParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test")
@Profile("!production")
public class TestController {

  @Autowired
  private PayableEntityService payableEntityService;

  @Autowired
  private PaymentBatchService paymentBatchService;

  @Autowired
  private PaymentBatchDao paymentBatchDao;

  @RequestMapping(value = "/payable-create", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void postContractFuel(@RequestBody NoteEstimateDTO noteEstimateDTO) {
    // The body carries no @Valid, so it reaches createPayableEntity without bean validation. The
    // handler returns void, so success yields an empty response body.
    payableEntityService.createPayableEntity(noteEstimateDTO);
  }

}
