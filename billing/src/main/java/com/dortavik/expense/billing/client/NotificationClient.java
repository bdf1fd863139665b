/*
 * Declares a Feign client that posts email and SMS requests to the notification service at the
 * notification.url property and returns that service's own response types. It names
 * FeignClientFallback as its fallback class.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.expense.billing.dto.SmsRequestDTO;
import com.dortavik.expense.billing.dto.notification.EmailResponse;
import com.dortavik.expense.billing.dto.notification.SmsResponse;
import com.dortavik.notification.common.request.SendEmailRequest;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@FeignClient(name = "notification", url = "${notification.url}", fallback = FeignClientFallback.class)
public interface NotificationClient {

    /**
     * The caller is identified through the X-User-Agent header rather than an Authorization token.
     * The request object is serialized as the body of the POST.
     */
    @RequestMapping(value = "/api/v1/email/send", method = RequestMethod.POST)
    EmailResponse sendEmail(@RequestHeader("X-User-Agent") String userAgent,
            @RequestBody SendEmailRequest request);

    @RequestMapping(value = "/api/v1/sms", method = RequestMethod.POST)
    SmsResponse sendSms(@RequestHeader("X-User-Agent") String userAgent,
            @RequestBody SmsRequestDTO request);
}
