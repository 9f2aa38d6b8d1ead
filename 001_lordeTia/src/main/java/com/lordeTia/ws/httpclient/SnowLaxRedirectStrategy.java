/*
 * Follows redirects with the lax rules of HttpClient's LaxRedirectStrategy, and for a 307 response
 * first logs to the current mirror logger and runs the sync-run interruption check.
 */
package com.lordeTia.ws.httpclient;

import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerHolder;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public class SnowLaxRedirectStrategy extends LaxRedirectStrategy {

	/**
	 * Response code telling to retry the request with the same parameters.
	 */
	private static final int HTTP_CODE_TEMPORARY_REDIRECT = 307;

	private final SyncRunInterruptionChecker interruptionChecker;

	public SnowLaxRedirectStrategy(SyncRunInterruptionChecker interruptionChecker) {
		this.interruptionChecker = interruptionChecker;
	}

	@Override
	public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		// Only 307 takes the extra steps; other redirect codes go straight to the parent. The
		// check runs before super.getRedirect, so if it throws, no redirect request is built.
		if (response.getStatusLine().getStatusCode() == SnowLaxRedirectStrategy.HTTP_CODE_TEMPORARY_REDIRECT) {
			MirrorLoggerHolder.get().log("Result wasn't done in time. Redirecting with the same request.", MirrorLogger.MessageType.NORMAL);
			interruptionChecker.check();
		}

		return super.getRedirect(request, response, context);
	}
}
