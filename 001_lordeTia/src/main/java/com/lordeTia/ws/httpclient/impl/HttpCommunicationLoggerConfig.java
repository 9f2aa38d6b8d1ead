/*
 * Settings the HTTP logging interceptor reads on every response it processes.
 */
package com.lordeTia.ws.httpclient.impl;

import com.lordeTia.domain.synchronization.options.LogLevel;

public interface HttpCommunicationLoggerConfig {

	boolean enabled();
	boolean logResponseBody();
	boolean logOnlyErrors();
	LogLevel minLogLevel();

}
