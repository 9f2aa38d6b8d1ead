/*
 * Runs one web service call through a fixed pipeline. Interceptors may replace the request, the
 * URI is built from the result, the captures are started, and the call is timed. Its outcome
 * becomes a result, a null, or a rethrown connection exception. Metrics and optional debug logging
 * are recorded on every path, and an outer finally then cleans up all captures.
 */
package com.lordeTia.ws.impl;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.SystemTime;
import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.captures.HttpResponseCodeCapture;
import com.lordeTia.ws.captures.RecordsCountCapture;
import com.lordeTia.ws.captures.RequestCapture;
import com.lordeTia.ws.captures.ServerTimeCapture;
import com.lordeTia.ws.connection.SncUrl;
import com.lordeTia.ws.connection.exception.ConnectionExceptionHandler;
import com.lordeTia.ws.connection.exception.EmptyResponseException;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.metrics.HttpClientMetricsAdder;
import com.lordeTia.ws.httpclient.metrics.HttpMetricGroup;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.unmarshaller.EmptyResultException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ApiAgnosticWebServiceConnector {

	@Autowired
	private ConnectionExceptionHandler connectionExceptionHandler;

	@Autowired
	private HttpResponseCodeCapture httpResponseCodeCapture;

	@Autowired
	@Qualifier("requestNodeIdCapture")
	private Capture<NodeId> requestNodeIdCapture;

	@Autowired
	@Qualifier("embeddedResponseNodeIdCapture")
	private Capture<NodeId> responseNodeIdCapture;

	@Autowired
	private RequestCapture requestCapture;

	@Autowired
	private TaskLogger taskLogger;

	@Autowired
	@Qualifier("embeddedDelegatingHttpClientMetricsAdder")
	private HttpClientMetricsAdder httpClientMetricsAdder;

	@Autowired
	private SystemTime systemTime;

	@Autowired
	private ServerTimeCapture serverTimeCapture;

	@Autowired
	private RecordsCountCapture recordsCountCapture;

	@Autowired
	private List<RequestInterceptor> requestInterceptors = Collections.emptyList();

	public <T, U, REQ extends AbstractRequest> T execute(SncUrl<REQ> sncUrl, final REQ requestInput,
	        ApiCaller<T, U> apiCaller, ApiType apiType, Class<U> batchClass) throws WebServiceConnectionException {

		T unmarshallObject = null;
		REQ request = requestInput;

		// Interceptors are chained in list order, each receiving the previous one's output; the
		// unchecked cast assumes each returns the same request type.
		for (final RequestInterceptor requestInterceptor : requestInterceptors) {
			request = (REQ) requestInterceptor.preProcess(request);
		}

		final String uri = sncUrl.createAbsolute(
				request,
				apiType,
				batchClass);

		// One Duration per call; it reports 0 ms if the call is never started.
		final Duration duration = new Duration(this.systemTime);
		final DurationTrackingApiCaller<T, U> durationTrackingApiCaller =
				new DurationTrackingApiCaller<T, U>(apiCaller, duration);

		try {
			try {
				// Every capture is started before the call, so values recorded during it can be
				// read by the error handling and the finally block.
				getAllCaptures().forEach(Capture::capture);
				requestCapture.set(request);
				unmarshallObject = durationTrackingApiCaller.callAndGetResponse(uri, request);
				// Requests that expect no response return null without the empty check; the
				// finally block still records their metrics.
				if (!request.expectResponse()){
					return null;
				}

				// A missing result becomes an EmptyResponseException carrying the code, node ids
				// and elapsed ms; the generic catch below takes it and hands it to the exception
				// handler.
				if(unmarshallObject == null) {
					throw new EmptyResponseException(new WebServiceConnectionException.AdditionalInfo(request,
							httpResponseCodeCapture.get(),
							requestNodeIdCapture.get(),
							responseNodeIdCapture.get(),
							duration.getMillis()));

				}
				return unmarshallObject;
			} catch(EmptyResultException e) {
				return null;
			} catch(Exception e){
				final Integer code = httpResponseCodeCapture.get();
				final NodeId requestNodeId = requestNodeIdCapture.get();
				final NodeId responseNodeId = responseNodeIdCapture.get();

				// The error is counted under the group for the request and the responding node
				// before the exception is rethrown.
				httpClientMetricsAdder.addError(HttpMetricGroup.prepareName(request, responseNodeId));
				connectionExceptionHandler.rethrowProperException(e, uri, request, code, requestNodeId, responseNodeId,
						duration.getMillis(), apiType);
				// Reached only if the handler returns without throwing; the value is then null or
				// whatever was assigned before the failure.
				return unmarshallObject;
			}  finally {
				// record metrics and log the request outcome
				final String groupName = HttpMetricGroup.prepareName(request, responseNodeIdCapture.get());
				httpClientMetricsAdder.add(request.getRequestObjectName(), duration.getMillis(),
						serverTimeCapture.get(), recordsCountCapture.get(), groupName);
				if (taskLogger.isDebugEnabled() || taskLogger.isDebugDeleteStrategyEnabled()) {
					final String requestPath = sncUrl.createRelative(request, apiType, batchClass);
					if (taskLogger.isDebugDeleteStrategyEnabled()) {
						taskLogger.log("Request to '%s' was processed on a node '%s', response code: %s", requestPath,
								responseNodeIdCapture.get(), httpResponseCodeCapture.get(), getClass());
					} else {
						taskLogger.logDebug("Request to '%s' was processed on a node '%s', response code: %s",
								requestPath,
								responseNodeIdCapture.get(), httpResponseCodeCapture.get(), getClass());
					}
				}
			}
		} finally {
			// Runs after the inner finally, so captured values are still readable there and are
			// cleared even if recording or logging throws.
			getAllCaptures().forEach(Capture::cleanup);
		}

	}

	private List<Capture<?>> getAllCaptures() {
		return Arrays.asList(
				requestNodeIdCapture,
				responseNodeIdCapture,
				httpResponseCodeCapture,
				requestCapture,
				serverTimeCapture,
				recordsCountCapture);
	}

	/**
	 * Times only the wrapped call: start and finish are set around it even when it throws, and a
	 * null Duration turns timing off.
	 */
	public static class DurationTrackingApiCaller<T, U> implements ApiCaller<T, U> {
		private final ApiCaller<T, U> apiCaller;
		private final Duration duration;

		public DurationTrackingApiCaller(ApiCaller<T, U> apiCaller, Duration duration) {
			this.apiCaller = apiCaller;
			this.duration = duration;
		}

		@Override
		public T callAndGetResponse(String uri, AbstractRequest request) {
			try {
				if (duration != null) {
					duration.captureStart();
				}
				return apiCaller.callAndGetResponse(uri, request);
			} finally {
				if (duration != null) {
					duration.captureFinish();
				}
			}
		}
	}

	/**
	 * Measures elapsed time in SystemTime nanos; reports 0 until both start and finish are set,
	 * and clamps negative spans to 0.
	 */
	public static class Duration {
		private final SystemTime systemTime;

		private Long startInNanos;
		private Long endInNanos;

		public Duration(SystemTime systemTime) {
			this.systemTime = systemTime;
		}

		public void captureStart() {
			this.startInNanos = systemTime.getNanos();
		}

		public void captureFinish() {
			this.endInNanos = systemTime.getNanos();
		}

		public long getNanos() {
			if (startInNanos == null || endInNanos == null) {
				return 0;
			} else {
				return Math.max(0L, endInNanos - startInNanos);
			}
		}

		public long getMillis() {
			// Integer division truncates: 2,999,999 ns gives 2 ms.
			return getNanos() / 1_000 / 1_000;
		}
	}
}
