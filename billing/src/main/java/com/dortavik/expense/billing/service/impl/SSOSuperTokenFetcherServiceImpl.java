/*
 * Asks the SSO service, through SSOServiceClient, to reset the session of the configured user.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.client.SSOServiceClient;
import com.dortavik.expense.billing.service.SSOSuperTokenFetcherService;
import com.dortavik.oauth2.resource.service.SsoService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
@Slf4j
public class SSOSuperTokenFetcherServiceImpl implements SSOSuperTokenFetcherService {

	@Autowired
	private SsoService ssoService;

	@Autowired
	private SSOServiceClient ssoServiceClient;

	/**
	 * The credentials come from the sso.username and sso.password properties and are sent as form
	 * fields.
	 */
	@Value("${sso.username}")
	private String ssoUsername;

	@Value("${sso.password}")
	private String ssoPassword;


	@Override
	public void resetUserSession() {
		// Builds a form payload for a password grant with client id sso and session_reset set to
		// yes; LinkedMultiValueMap keeps insertion order. The result of resetToken is discarded,
		// so the method reports nothing back to its caller.
		MultiValueMap<String,String> payload = new LinkedMultiValueMap<>();
		payload.add("username",ssoUsername);
		payload.add("password",ssoPassword);
		payload.add("grant_type","password");
		payload.add("client_id","sso");
		payload.add("session_reset","yes");
    	ssoServiceClient.resetToken(payload);


	}

}
