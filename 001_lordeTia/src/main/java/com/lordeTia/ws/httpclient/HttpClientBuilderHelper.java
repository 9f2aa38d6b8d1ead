/*
 * Configures an HttpClientBuilder to route through an optional proxy and registers the proxy's
 * credentials in the given credentials provider. The builder and provider are left unchanged when
 * the proxy is null or disabled, and credentials are added only when the proxy asks for them.
 */
package com.lordeTia.ws.httpclient;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientBuilderHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(HttpClientBuilderHelper.class);
	
	public static void setProxy(Proxy proxy, HttpClientBuilder builder, CredentialsProvider credentialsProvider) {
		if(proxy == null) {
			logger.info("Not setting up proxy. Proxy settings is not defined.");
			return;
		} else if(!proxy.isEnabled()){
			logger.info("Not setting up proxy. Proxy is disabled.");
			return;
		}
		
		if(proxy != null && proxy.isEnabled()){
			logger.trace("Setting up proxy to HttpClient: {}", proxy);
			
			// HttpHost built from only host and port uses the default http scheme.
			builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
			

			if(proxy.isUseCredentials()){
				// NTLM is chosen by a case-insensitive match on the auth scheme; any other scheme,
				// including null, falls to plain username and password.
				if("ntlm".equalsIgnoreCase(proxy.getAuthScheme())){
					logger.info("Using NTLM authentication scope.");
					// The string constructor splits this user:password pair at the colon.
					NTCredentials ntCredentials = new NTCredentials(
							proxy.getUser() + ":" + proxy.getPassword());
					
					// Scoped to the proxy host and port, any realm, and only the NTLM scheme.
					AuthScope ntlmAuthScope = 
							new AuthScope(proxy.getHost(), proxy.getPort(), AuthScope.ANY_REALM, "NTLM");
					credentialsProvider.setCredentials(ntlmAuthScope, ntCredentials);
				} else {
					// Other schemes get username and password credentials scoped to the proxy host
					// and port for any realm and scheme.
					Credentials proxyCredentials = new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword());
					credentialsProvider.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()) , proxyCredentials);
				}
			}
		}
	}
}
