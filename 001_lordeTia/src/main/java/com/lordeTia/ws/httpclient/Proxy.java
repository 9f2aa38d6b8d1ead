/*
 * Holds proxy settings injected by Spring into a component, exposes them through plain getters and
 * setters, and renders them for logs with the password masked.
 */
package com.lordeTia.ws.httpclient;

import com.lordeTia.util.ToStringUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Values come from lordeTia.proxy.* properties. The proxy and its credentials are off unless
 * set, and the string fields default to empty.
 */
@Component
public class Proxy {

	@Value("${lordeTia.proxy.enabled:false}")
	private boolean enabled;
	@Value("${lordeTia.proxy.useCredentials:false}")
	private boolean useCredentials;
	@Value("${lordeTia.proxy.httpHost:}")
	private String host;
	/**
	 * With the empty default Spring leaves the port null, so the field is an Integer and readers
	 * must handle null rather than expect a number.
	 */
	@Value("${lordeTia.proxy.httpPort:}")
	private Integer port;
	@Value("${lordeTia.proxy.httpUser:}")
	private String user;
	@Value("${lordeTia.proxy.httpPassword:}")
	private String password;
	/**
	 * Kept as free text; nothing here checks it against a known scheme name.
	 */
	@Value("${lordeTia.proxy.authScheme:}")
	private String authScheme;

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Setters let code replace the injected values after the component is created.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isUseCredentials() {
		return useCredentials;
	}

	public void setUseCredentials(boolean useCredentials) {
		this.useCredentials = useCredentials;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthScheme() {
		return authScheme;
	}

	public void setAuthScheme(String authScheme) {
		this.authScheme = authScheme;
	}

	/**
	 * The password goes through ToStringUtils.hidePassword instead of being appended as is, while
	 * host, user and the other fields appear in full.
	 */
	@Override
	public String toString() {
		return "Proxy{" +
				"enabled=" + enabled +
				", useCredentials=" + useCredentials +
				", host='" + host + '\'' +
				", port=" + port +
				", user='" + user + '\'' +
				", password='" + ToStringUtils.hidePassword(password) + '\'' +
				", authScheme='" + authScheme + '\'' +
				'}';
	}
}
