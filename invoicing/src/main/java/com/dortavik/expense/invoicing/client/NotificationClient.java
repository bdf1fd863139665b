/*
 * Declares the Feign client that posts email requests to the notification service. Its base URL
 * comes directly from the notification.url placeholder rather than through a SpEL wrapper.
 */
package com.dortavik.expense.invoicing.client;

import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@FeignClient(name = "notification", url = "${notification.url}")
public interface NotificationClient {

  /**
   * Sends an X-User-Agent header instead of Authorization, and returns SendEmailResponse directly
   * rather than the Response wrapper.
   */
  @RequestMapping(value = "/api/v1/email/send", method = RequestMethod.POST)
  SendEmailResponse sendEmail(
      @RequestHeader("X-User-Agent") String userAgent, @RequestBody SendEmailRequest request);

}
