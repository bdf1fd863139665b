/*
 * Declares the Feign client for the expense-payment service, which looks up open amounts for a
 * batch of estimate codes; its URL comes from payment.feign.url.
 */
package com.dortavik.expense.invoicing.client;

import com.dortavik.finance.response.Response;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@FeignClient(name = "expense-payment", url = "#{'${payment.feign.url}'}")
public interface PaymentClient {
  /**
   * The path has no leading slash; the codes travel as the JSON body, and the reply maps string
   * keys to BigDecimal amounts.
   */
  @RequestMapping(value = "estimate/open-amount", method = RequestMethod.POST)
  Response<Map<String, BigDecimal>> getOpenAmount(
     @RequestHeader("Authorization") String token,
     @Valid @RequestBody List<String>  estimateCodes);
}
