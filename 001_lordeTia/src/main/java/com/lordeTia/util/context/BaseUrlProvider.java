/*
 * Assembles the application's base URL string from the scheme, host, optional port and context
 * path held in an injected Properties bean, and also exposes the port and the scheme on their own.
 * getValue and getPort both pass the port through sanitizePort, so a value with surrounding spaces
 * is handled the same way by both.
 */
package com.lordeTia.util.context;

import com.lordeTia.service.LordeTiaException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Builds the public base URL of this application from the lordeTia.* properties. The port
 * property is read as "lordeTia.port" and trimmed.
 */
@Component
public class BaseUrlProvider {

	/**
	 * Injected from the bean qualified "propertiesFactory". setProperties can replace it when the
	 * class is used outside Spring injection.
	 */
	@Autowired
	@Qualifier("propertiesFactory")
	private Properties properties;
	
	public String getValue() {
		// The context defaults to an empty string, so the URL then has no path part.
		String context = properties.getProperty("lordeTia.context", "");
		String port = sanitizePort(properties.getProperty("lordeTia.port"));
		String host = properties.getProperty("lordeTia.host");
		String scheme = properties.getProperty("lordeTia.scheme");
		
		Assert.notNull(host, "Host name must not be null.");
		Assert.notNull(scheme, "Schema must not be null.");
		
		URL baseUrl;
		try {
			if (port != null && !"".equals(port)) {
				baseUrl = new URL(scheme, host, Integer.parseInt(port), context);
			} else {
				baseUrl = new URL(scheme, host, context);
			}
		} catch(MalformedURLException e) {
			throw new LordeTiaException("Cannot create LordeTia base URL from context='" + context + "', port='" + port + "', host='" + host + "'", e);
		}
		return baseUrl.toString();
	}
	
	public Integer getPort() {
		String port = sanitizePort(properties.getProperty("lordeTia.port"));		
		// Returns 0 rather than null when the port is absent or blank.
		return port != null && !"".equals(port) ? Integer.parseInt(port) : 0;
	}
	
	public String getProtocol() {
		return properties.getProperty("lordeTia.scheme");
	}
	
	public static String sanitizePort(String port) {
		// Null passes through unchanged, so callers can still tell an absent property from a
		// present one.
		return port == null ? port : port.trim();
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
