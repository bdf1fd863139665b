/*
 * Declares a Feign client that asks the SSO service for an OAuth2 access token by posting form
 * data. Its base URL comes from sso.service.feign.url.
 */
package com.dortavik.expense.billing.client;

import com.dortavik.oauth2.resource.controller.Response;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@FeignClient(name = "sso-service-client", url = "#{'${sso.service.feign.url}'}",
        fallback = FeignClientFallback.class)
public interface SSOServiceClient {

    /**
     * The consumes setting makes the MultiValueMap go out as url-encoded form fields. The Response
     * type here comes from the oauth2 package, not the finance one.
     */
    @RequestMapping(value = "/sso/token", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Response<OAuth2AccessToken> resetToken(@RequestBody MultiValueMap<String, String> formData);
}
