/*
 * Connection settings bean supplying the username, password, API type, user agent header and
 * authentication type from properties. The password is read from the Environment in init after
 * injection, not through @Value. The three-argument constructor sets only username, password and
 * api. It leaves the user agent header, auth type and environment unset.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.httpclient.UserAgentHeader;
import com.lordeTia.ws.impl.ApiType;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowConfigImpl implements ServiceNowConfig {

	@Value("${serviceNow.username:}")
	private String username;

	private String password;

	/**
	 * The API type has no default, so the property is required at startup.
	 */
	@Value("${serviceNow.api.type}")
	private String api;

	@Value("${serviceNow.httpMessageSender.userAgentHeader:}")
	private UserAgentHeader userAgentHeader;

	@Value("${serviceNow.authType:BASIC}")
	private AuthType authType;

	@Autowired
	private Environment env;

	@PostConstruct
	public void init() {
		// This runs after injection, so env is available here; a missing property gives an empty
		// password.
		password = env.getProperty("serviceNow.password", "");
	}

	public ServiceNowConfigImpl() {
	}

	public ServiceNowConfigImpl(String username, String password, String api) {
		this.username = username;
		this.password = password;
		this.api = api;
	}


	@Override
	public String getUserName() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public ApiType getApi() {
		// The stored string is parsed on every call rather than once.
		return ApiType.fromString(api);
	}

	@Override
	public UserAgentHeader getUserAgentHeader() {
		return userAgentHeader;
	}

	@Override
	public AuthType getAuthType() {
		return authType;
	}
}
