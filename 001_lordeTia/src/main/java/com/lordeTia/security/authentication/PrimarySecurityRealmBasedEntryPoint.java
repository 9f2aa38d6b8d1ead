/*
 * Chooses the entry point for unauthenticated requests from the primary security realm: the SAML
 * entry point when that realm is SSO, otherwise the default one. The realm is read on every
 * commence call, so a change of primary realm applies to the next request without rebuilding this
 * bean.
 */
package com.lordeTia.security.authentication;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.realm.SecurityRealmProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * An entry point which determines the underlying entry point based on the primary security realm.
 */
public class PrimarySecurityRealmBasedEntryPoint implements AuthenticationEntryPoint {

	private final SecurityRealmProvider securityRealmProvider;

	private final AuthenticationEntryPoint samlAuthenticationEntryPoint;

	private final AuthenticationEntryPoint defaultAuthenticationEntryPoint;

	@Autowired
	public PrimarySecurityRealmBasedEntryPoint(SecurityRealmProvider securityRealmProvider, AuthenticationEntryPoint samlAuthenticationEntryPoint, AuthenticationEntryPoint defaultAuthenticationEntryPoint) {
		this.securityRealmProvider = securityRealmProvider;

		this.samlAuthenticationEntryPoint = samlAuthenticationEntryPoint;
		this.defaultAuthenticationEntryPoint = defaultAuthenticationEntryPoint;
	}

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
		// The request, response and exception pass through unchanged to the chosen entry point.
		getSamlAuthenticationEntryPoint().commence(request, response, authException);
	}

	private AuthenticationEntryPoint getSamlAuthenticationEntryPoint() {
		// Any other primary realm, including a null result, falls to the default entry point.
		if (securityRealmProvider.getPrimary() == SecurityRealm.SSO) {
			return samlAuthenticationEntryPoint;
		} else {
			return defaultAuthenticationEntryPoint;
		}
	}
}
