package com.lordeTia.ws.httpclient.impl;

import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs HTTP requests and their responses into the task log.
 */
@Component("failingRequestLoggingRequestInterceptor")
public class FailingRequestLoggingRequestInterceptor implements HttpResponseInterceptor {

	/**
	 * Application log, used only to record failures while reading a body; the dump itself goes to
	 * the task log.
	 */
	final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final MirrorJobDataHolder mirrorJobDataHolder;
	private final TaskLogger taskLogger;
	private final HeaderObfuscation headerObfuscation = new HeaderObfuscation();
	/**
	 * Form parameters of a token request that carry secrets; like credential headers, a non-empty
	 * value is logged as five asterisks.
	 */
	private static final Pattern SECRET_FORM_PARAMETERS = Pattern.compile("(?i)((?:^|&)(?:password|client_secret|refresh_token)=)[^&]+");
	private final HttpCommunicationLoggerConfig config;


	public FailingRequestLoggingRequestInterceptor(TaskLogger taskLogger, MirrorJobDataHolder mirrorJobDataHolder, HttpCommunicationLoggerConfig config) {
		this.mirrorJobDataHolder = mirrorJobDataHolder;
		this.taskLogger = taskLogger;
		this.config = config;
	}

	@Override
	public void process(HttpResponse response, HttpContext context) {

		// Only an HttpClientContext exposes the original request, so responses seen with any other
		// context type are not logged.
		if (!(context instanceof HttpClientContext httpClientContext)) return;
		if (!(config.enabled())) {
			return;
		}
		// Without a bound mirror job there are no options to read the log level from, so this
		// check must run before the get() call below.
		if (mirrorJobDataHolder.getOptional().isEmpty()) {
			return;
		}
		if (!LogLevel.shouldLog(mirrorJobDataHolder.get().getOptions().getLogLevel(), config.minLogLevel())) {
			return;
		}

		int statusCode = response.getStatusLine().getStatusCode();

		// Example: with errors-only on, a 404 or 503 is logged while a 200, 302 or 600 returns
		// here.
		if (config.logOnlyErrors()) {
			if (statusCode < 400 || statusCode >= 600) {
				return;
			}
		}

		HttpRequest request = httpClientContext.getRequest();
		if (request == null) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Request lines are prefixed with ">>" and response lines with "<<", and the two halves
		// are separated by a ">><<" line.
		sb.append(String.format("\r\n>> %s\r\n", request.getRequestLine()));
		Arrays.stream(request.getAllHeaders()).forEach(it -> logHeader(it, " >>", sb));
		// Only entity-enclosing requests such as POST or PUT carry a body to dump.
		if (request instanceof HttpEntityEnclosingRequest) {
			logBody(((HttpEntityEnclosingRequest) request).getEntity(), " >>", sb);
		}
		sb.append(" >><<\r\n");
		sb.append(String.format("<< %s\r\n", response.getStatusLine()));

		Arrays.stream(response.getAllHeaders()).forEach(it -> logHeader(it, " <<", sb));

		// When body logging is off, the response entity is left untouched and a hint line is
		// written instead.
		if (config.logResponseBody()) {
			logResponseBody(response, sb);
		} else {
			sb.append(" << Body omitted. You can log body by enabling 'lordeTia.logger.http.logHttpResponseBody' property.\r\n");
		}

		// The dump is passed as the argument of a "%s" pattern rather than as the pattern itself,
		// so percent signs in headers or bodies are not read as format specifiers.
		taskLogger.log("%s", sb.toString(), this.getClass());
	}

	/**
	 * Appends nothing when the response has no entity; the body is logged as text.
	 */
	private void logResponseBody(HttpResponse response, StringBuilder sb) {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return;
		}
		// Declared outside the try so the finally block can close it; it stays null if getContent
		// throws.
		InputStream contentStream = null;
		try {
			contentStream = entity.getContent();
			byte[] content = contentStream.readAllBytes();
			// the original stream is consumed here, so the response gets a re-readable copy
			ByteArrayEntity copy = new ByteArrayEntity(content);
			// Content type and encoding are carried over so the copy reports the same metadata as
			// the original entity.
			copy.setContentType(entity.getContentType());
			copy.setContentEncoding(entity.getContentEncoding());
			response.setEntity(copy);
			// Reads from the byte-array copy, which is re-readable, so the response still has its
			// full body after logging.
			logBody(response.getEntity(), " <<", sb);
		} catch (IOException e) {
			logBodyFailure(e, " <<", sb);
		} finally {
			IOUtils.closeQuietly(contentStream);
		}
	}

	/**
	 * Writes the exception to the application log and puts a placeholder line into the dump, so a
	 * missing body stays visible in the task log.
	 */
	private void logBodyFailure(IOException e, String prefix, StringBuilder sb) {
		logger.info("Failed to log body.", e);
		sb.append(String.format(" %s LordeTia failed to log body.\r\n", prefix));
	}

	private void logBody(HttpEntity entity, String prefix, StringBuilder sb) {
		if (entity == null) {
			return;
		}
		try (InputStream content = entity.getContent()) {
			// The String(byte[]) constructor decodes with the platform default charset.
			String body = new String(content.readAllBytes());
			// Example: "grant_type=password&password=abc&client_secret=x" becomes
			// "grant_type=password&password=*****&client_secret=*****"; an empty value such as
			// "password=&" is left as is, because at least one character is required.
			body = SECRET_FORM_PARAMETERS.matcher(body).replaceAll("$1*****");
			// Each "&" starts a new prefixed line, so "a=1&b=2" is written as "a=1&" followed by a
			// line " >> b=2".
			body = body.replaceAll("&", String.format("&\r\n%s ", prefix));
			sb.append(String.format("%s\r\n", prefix));
			sb.append(String.format("%s Body:\r\n", prefix));
			sb.append(String.format("%s %s\r\n", prefix, body));
		} catch (IOException e) {
			logBodyFailure(e, prefix, sb);
		}

	}

	private void logHeader(Header header, String prefix, StringBuilder sb) {
		// The header name is logged unchanged; only the value may be masked.
		String value = headerObfuscation.obfuscateIfNecessary(header.getName(), header.getValue());
		sb.append(String.format("%s %s: %s\r\n", prefix, header.getName(), value));
	}
}
