/*
 * Sends ServiceNow REST requests through a Spring RestTemplate and turns each response into the
 * caller's result type, feeding record batches to a consumer where the response is streamed. A
 * request enters through getResponseFor, which wraps sendAndReceive in an ApiCaller lambda and
 * hands it to the api-agnostic connector along with the URL builder and the API type; a
 * WebServiceConnectionException is passed to the context's ProblemResolver. sendAndReceive picks
 * the HTTP method and reading strategy from the request's runtime class: GET, POST (streamed,
 * aggregate, attachment or plain), DELETE or PATCH. Streamed POST responses are read by a custom
 * converter that deserializes records as they arrive and returns only LastSysIds.
 */
package com.lordeTia.ws.impl.rest;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.StringRecordList;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.IOUtils;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncWebServiceException;
import com.lordeTia.ws.connection.ProblemResolver;
import com.lordeTia.ws.connection.RequestContext;
import com.lordeTia.ws.connection.SncConnector;
import com.lordeTia.ws.connection.SncUrl;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.impl.ApiAgnosticWebServiceConnector;
import com.lordeTia.ws.impl.ApiCaller;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.common.HttpHeadersUtils;
import com.lordeTia.ws.impl.rest.attachment.AttachmentBatchMessageConverter;
import com.lordeTia.ws.impl.rest.attachment.AttachmentConnector;
import com.lordeTia.ws.impl.rest.json.deserializers.record_list.AbstractRecordListJsonDeserializer;
import com.lordeTia.ws.impl.rest.json.deserializers.record_list.RecordListJsonDeserializer;
import com.lordeTia.ws.impl.rest.json.deserializers.record_list.StringRecordListJsonDeserializer;
import com.lordeTia.ws.impl.rest.url.ServiceNowRestApiUtils;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.rest.AggregateRestApiRequest;
import com.lordeTia.ws.requests.rest.DeleteRestApiRequest;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.PostRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;
import com.lordeTia.ws.requests.rest.UpdateRestApiRequest;
import com.lordeTia.ws.requests.rest.attachment.GetAttachmentBatchRequest;
import com.lordeTia.ws.requests.rest.attachment.GetAttachmentRestApiRequest;
import com.lordeTia.ws.unmarshaller.NoopReadingHttpMessageConverter;
import com.lordeTia.ws.unmarshaller.data.RecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.StringRecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpMessageConverterExtractor;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

public class SncRestApiConnector implements SncConnector {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired private ApiAgnosticWebServiceConnector apiAgnosticWebServiceConnector;
	@Autowired private SncUrl<RestApiRequest> sncRestUrl;
	/**
	 * Shared holder that sendAndReceive fills with the call's unmarshaller data before each
	 * request is sent.
	 */
	@Autowired private UnmarshallerParamHolder unmarshallerParamHolder;

	/**
	 * Not injected; it holds whatever was last passed to setProblemResolver and is only read by
	 * the shorter getResponseFor overload.
	 */
	private ProblemResolver problemResolver;
	@Autowired private RestTemplate restTemplate;
	@Autowired private RecordListJsonDeserializer recordListJsonDeserializer;
	@Autowired private StringRecordListJsonDeserializer stringRecordListJsonDeserializer;

	@Autowired private ServiceNowConfig serviceNowConfig;
	@Autowired private PerformanceApiConfig performanceApiConfig;
	@Autowired private PerformanceApiParams performanceApiParams;
	@Autowired private AttachmentConnector attachmentConnector;

	@Autowired private ServiceNowRestApiUtils serviceNowRestApiUtils;

	/**
	 * Reads batch attachment responses with only the injected batch converter, never the
	 * template's default converters.
	 */
	private final HttpMessageConverterExtractor<AttachmentRecordList> attachmentBatchResponseExtractor;


	public SncRestApiConnector(AttachmentBatchMessageConverter attachmentBatchMessageConverter) {
		attachmentBatchResponseExtractor = new HttpMessageConverterExtractor<>(AttachmentRecordList.class, List.of(attachmentBatchMessageConverter));
	}


	@Override
	public <T, U> T getResponseFor(AbstractRequest request, Class<T> classType,
								   Class<U> batchClass, UnmarshallerData unmarshallerData,
								   Consumer<U> responseConsumer) {

		// Builds a fresh context around this connector's current problem resolver; the longer
		// overload does the actual work.
		RequestContext requestContext = new RequestContext(this, problemResolver, 1, 0);
		return getResponseFor(request, classType, batchClass, unmarshallerData, requestContext, responseConsumer);
	}

	@Override
	public <T, U> T getResponseFor(AbstractRequest request, Class<T> classType, Class<U> batchClass,
								   UnmarshallerData unmarshallerData,
								   RequestContext requestContext, Consumer<U> responseConsumer) {
		try {
			RestApiRequest restApiRequest = (RestApiRequest) request;
			// The lambda that the api-agnostic connector invokes with a URL and request; it routes
			// back into sendAndReceive with this call's types, unmarshaller data and consumer.
			ApiCaller<T, U> apiCaller = (url, req) -> this.sendAndReceive(url, (RestApiRequest) req, classType, batchClass, unmarshallerData, responseConsumer);
			ApiType apiType = serviceNowRestApiUtils.apiType(serviceNowConfig.getApi(), restApiRequest, classType);
			return apiAgnosticWebServiceConnector.execute(sncRestUrl, restApiRequest, apiCaller, apiType, batchClass);
		} catch (WebServiceConnectionException e) {
			return requestContext.getProblemResolver()
					.resolve(e, request, classType, batchClass, unmarshallerData, requestContext, responseConsumer);
		}
	}

	@Override
	public <T> T getResponseFor(AbstractRequest request, Class<T> classType,
								UnmarshallerData unmarshallerData, ProblemResolver problemResolver) {
		// Always throws; this overload has no batch class or consumer to route a response to.
		throw new RuntimeException("! do not call this !");

	}

	@SuppressWarnings("unchecked")
	private <T, U> T sendAndReceive(String url, RestApiRequest request, Class<T> classType, Class<U> batchClass,
									UnmarshallerData unmarshallerData, Consumer<U> responseConsumer) {

		// Stored before any branch sends a request, so the data is already in place while the
		// response is being read.
		unmarshallerParamHolder.setUnmarshallerData(unmarshallerData);

		// GET and aggregate requests return the whole body converted to classType by the
		// template's own converters; the consumer is not called.
		if (request instanceof GetRestApiRequest || request instanceof AggregateRestApiRequest) {
			return restTemplate.getForObject(URI.create(url), classType);
		}

		if (request instanceof GetAttachmentRestApiRequest) {
			GetAttachmentRestApiRequest attachmentRequest = (GetAttachmentRestApiRequest) request;
			// Assert.isTrue throws IllegalArgumentException, so a mismatched type fails before any
			// HTTP call is made.
			Assert.isTrue(AttachmentRecordList.class.equals(classType), "AttachmentRecordList expected as a classType.");
			Assert.isTrue(AttachmentRecordList.class.equals(batchClass), "AttachmentRecordList expected as a batchClass.");
			HttpHeaders headers = HttpHeadersUtils.headersFrom(request);
			return (T) attachmentConnector.call(url, request, headers, (Consumer<AttachmentRecordList>) responseConsumer, attachmentRequest.getSysId());
		}

		if (request instanceof PostRestApiRequest) {

			HttpHeaders headers = HttpHeadersUtils.headersFrom(request);

			// Streaming needs either an aggregate result type or a known set of mirror columns; a
			// null from getMirrorColumns rules it out for record lists.
			MirrorColumns mirrorColumns = getMirrorColumns(batchClass, unmarshallerData);
			boolean isAggregateRequest = AggregateResponse.class.equals(classType);
			boolean canUseStreaming = isAggregateRequest || mirrorColumns != null;

			// All three checks must pass: API support for this request and batch class, streaming
			// switched on in config, and a usable column list or aggregate type.
			if (serviceNowRestApiUtils.supportsStreaming(serviceNowConfig.getApi(), request, batchClass) && performanceApiConfig.streamingEnabled()
					&& canUseStreaming) {

				// Record lists are streamed: the deserializer pushes batches to responseConsumer
				// while reading, and the returned value is the LastSysIds object cast to T.
				if (RecordList.class.equals(batchClass) || StringRecordList.class.equals(batchClass)) {
					// Array-style responses get an explicit field list, for example columns
					// "number" and "state" with state holding a display value and reference type
					// BOTH become "number,dv_state"; a name already starting with "dv_" is kept as
					// is.
					if (PerformanceApiResponseStyle.isArray(performanceApiConfig.responseStyle())) {
						((PostRestApiRequest)request).getDataToInsert().put("sysparm_fields", mirrorColumns.stream()
								.map(it -> {
									if (it.isHoldsDisplayValue() && (request.getReferenceFieldType() == SncReferenceFieldType.BOTH)) {
										return (it.getOriginalName() != null && it.getOriginalName().startsWith("dv_"))
												? it.getOriginalName()
												: "dv_" + it.getOriginalName();
									} else {
										return it.getOriginalName();
									}
								})
								.collect(Collectors.joining(","))
						);
					}

					((PostRestApiRequest)request).getDataToInsert().putAll(performanceApiParams.getPerformanceApiRequestParams());
					// Runs after putAll so its adjusted sm_limit_with_acl is not overwritten by
					// the configured value.
					tweakAclLimitParam((PostRestApiRequest) request);

					HttpEntity<Map<String, List<String>>> httpEntityReq = new HttpEntity<>(((PostRestApiRequest)request).getDataToInsertAsMultiValueMap(), headers);
					RequestCallback requestCallback = restTemplate.httpEntityCallback(httpEntityReq, batchClass);
					return (T) restTemplate.execute(url, HttpMethod.POST, requestCallback, responseExtractor(batchClass, responseConsumer));

				} else if (isAggregateRequest) {
					HttpEntity<Map<String, List<String>>> httpEntityReq = new HttpEntity<>(((PostRestApiRequest)request).getDataToInsertAsMultiValueMap(), headers);
					RequestCallback requestCallback = restTemplate.httpEntityCallback(httpEntityReq, classType);
					HttpMessageConverterExtractor<T> messageConverterExtractor = new HttpMessageConverterExtractor<>(classType, restTemplate.getMessageConverters());
					ResponseExtractor<T> responseExtractor = new ClientResponseRememberingHttpMessageConverterExtractor<>(messageConverterExtractor);
					U result = (U) restTemplate.execute(URI.create(url), HttpMethod.POST, requestCallback, responseExtractor);
					responseConsumer.accept(result);
					return (T) result;

				} else {
					// Any other batch class cannot be streamed here and stops the call.
					throw new LordeTiaException(classType.getName() + " is not supported by Performance API.");
				}
			}

			// When streaming is not used, an attachment request that was wrapped as a POST still
			// goes to the attachment connector with the same type checks as the direct case.
			if (request.getOriginalRequest() instanceof GetAttachmentRestApiRequest) {
				GetAttachmentRestApiRequest attachmentRequest = (GetAttachmentRestApiRequest) request.getOriginalRequest();
				Assert.isTrue(AttachmentRecordList.class.equals(classType), "AttachmentRecordList expected as a classType.");
				Assert.isTrue(AttachmentRecordList.class.equals(batchClass), "AttachmentRecordList expected as a batchClass.");
				return (T) attachmentConnector.call(url, request, headers, (Consumer<AttachmentRecordList>) responseConsumer, attachmentRequest.getSysId());
			}

			// Batch attachment requests get their own parameter set and are read only by the batch
			// converter built in the constructor.
			if (request.getOriginalRequest() instanceof GetAttachmentBatchRequest) {
				((PostRestApiRequest)request).getDataToInsert().putAll(performanceApiParams.getPerformanceApiBatchAttachments());
				HttpEntity<Map<String, List<String>>> httpEntityReq = new HttpEntity<>(((PostRestApiRequest)request).getDataToInsertAsMultiValueMap(), headers);
				RequestCallback requestCallback = restTemplate.httpEntityCallback(httpEntityReq, batchClass);
				return (T) restTemplate.execute(url, HttpMethod.POST, requestCallback, attachmentBatchResponseExtractor);
			}

			// Non-streaming performance parameters are derived from the request data already
			// present, then merged into it.
			if (serviceNowRestApiUtils.supportsPerformanceApi(serviceNowConfig.getApi(), request, batchClass)) {
				Map<String, Object> dataToInsert = ((PostRestApiRequest)request).getDataToInsert();
				dataToInsert.putAll(performanceApiParams.getPerformanceApiRequestParamsNotStreaming(dataToInsert));
			}

			// With headers the body is sent as a multi-value map inside an entity; without them
			// the plain data map is given to the template to convert.
			if (!headers.isEmpty()) {
				HttpEntity<Map<String, List<String>>> httpEntityReq = new HttpEntity<>(((PostRestApiRequest) request).getDataToInsertAsMultiValueMap(), headers);
				return restTemplate.postForObject(URI.create(url), httpEntityReq, classType);
			}

			return restTemplate.postForObject(URI.create(url), ((PostRestApiRequest) request).getDataToInsert(), classType);
		}

		if (request instanceof DeleteRestApiRequest) {
			// A delete has no body to convert, so this branch returns null whatever classType asks
			// for.
			restTemplate.delete(URI.create(url));
			return null;
		}

		if (request instanceof UpdateRestApiRequest) {
			// PATCH sends only the update data; unlike POST, no headers are taken from the
			// request.
			HttpEntity<?> requestEntity = new HttpEntity<>((((UpdateRestApiRequest) request).getDataToUpdate()));
			ResponseEntity<T> response = restTemplate.exchange(url, HttpMethod.PATCH, requestEntity, classType);
			return response.getBody();
		}

		// Reached by any request class not matched above.
		throw new SncWebServiceException("Unsupported RestApiRequest.");
	}

	/**
	 * Returns null when there is no unmarshaller data; otherwise the cast is chosen by batch
	 * class, StringRecordList using the string variant and every other class the record variant.
	 */
	private static <U> MirrorColumns getMirrorColumns(Class<U> batchClass, UnmarshallerData unmarshallerData) {
		if (unmarshallerData == null) {
			return null;
		}

		// If all fields are requested (column type is null) then we cannot use streaming
		return StringRecordList.class.equals(batchClass)
				? ((StringRecordListUnmarshallerData) unmarshallerData).getTableColumns()
				: ((RecordListUnmarshallerData) unmarshallerData).getTableColumns();

	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private <U> ResponseExtractor<LastSysIds> responseExtractor(Class<U> batchClass, Consumer<U> responseConsumer) {
		CustomResponseExtractor<?> customResponseExtractor;
		if (StringRecordList.class.equals(batchClass)) {
			customResponseExtractor = new CustomResponseExtractor<>(stringRecordListJsonDeserializer, (Consumer) responseConsumer);
		} else {
			customResponseExtractor = new CustomResponseExtractor<>(recordListJsonDeserializer, (Consumer) responseConsumer);
		}
		ResponseExtractor<LastSysIds> extractor = new HttpMessageConverterExtractor<>(LastSysIds.class, List.of(customResponseExtractor));
		// The outer wrapper keeps the raw response in the holder while the deserializer runs.
		extractor = new ClientResponseRememberingHttpMessageConverterExtractor<>(extractor);
		return extractor;
	}

	/**
	 * Lowers sm_limit_with_acl to the request's sysparm_limit when the configured value is larger,
	 * for example a limit of 500 against a configured 1000 puts 500 in the request; with 2000
	 * against 1000 nothing changes.
	 */
	private void tweakAclLimitParam(PostRestApiRequest request) {
		try {
			Object sysparmLimit = request.getDataToInsert().get("sysparm_limit");
			if (sysparmLimit != null) {
				// A missing or non-numeric value throws here, before any put, so the request data
				// is left unchanged and the failure is only logged.
				int sysparmLimitInt = Integer.parseInt(sysparmLimit.toString());
				int smLimitAcl = Integer.parseInt(performanceApiParams.getPerformanceApiRequestParams().get("sm_limit_with_acl"));
				if (smLimitAcl > sysparmLimitInt) {
					request.getDataToInsert().put("sm_limit_with_acl", sysparmLimit);
				}
			}
		} catch (Exception e) {
			logger.info("Failed to tweak params.", e);
		}
	}

	/**
	 * Sets the resolver used by contexts built in the shorter getResponseFor overload from this
	 * point on.
	 */
	public void setProblemResolver(ProblemResolver problemResolver) {
		this.problemResolver = problemResolver;
	}


	/**
	 * A reading-only converter for JSON that hands each deserialized batch to the consumer during
	 * the read and returns the last sys ids seen.
	 */
	private static final class CustomResponseExtractor<T extends RecordList>
			extends NoopReadingHttpMessageConverter<LastSysIds> {

		private static final ImmutableList<MediaType> MEDIA_TYPES = ImmutableList.of(MediaType.APPLICATION_JSON);
		private final AbstractRecordListJsonDeserializer<T> recordListJsonDeserializer;
		private final Consumer<T> responseConsumer;

		private CustomResponseExtractor(AbstractRecordListJsonDeserializer<T> recordListJsonDeserializer, Consumer<T> responseConsumer) {
			super(MEDIA_TYPES);
			this.recordListJsonDeserializer = recordListJsonDeserializer;
			this.responseConsumer = responseConsumer;
		}

		@SuppressWarnings("unchecked")
		@Override
		public LastSysIds read(Class<? extends LastSysIds> clazz, HttpInputMessage inputMessage)
				throws IOException, HttpMessageNotReadableException {

			// The deserializer is given the message itself; the body stream is fetched here only
			// so it can be closed quietly afterwards, whether deserialization succeeds or throws.
			InputStream inputStream = null;
			try {
				inputStream = inputMessage.getBody();
				return recordListJsonDeserializer.deserialize(inputMessage, responseConsumer);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}

	}


	/**
	 * Keeps the HTTP response available through ClientHttpResponseHolder while the wrapped extractor runs.
	 */
	public static class ClientResponseRememberingHttpMessageConverterExtractor<T> implements ResponseExtractor<T> {

		private final ResponseExtractor<T> extractor;


		public ClientResponseRememberingHttpMessageConverterExtractor(ResponseExtractor<T> extractor) {
			this.extractor = extractor;
		}

		@Override
		public T extractData(ClientHttpResponse response) throws IOException {
			try {
				// Set before delegating and cleared in finally, so the response stays in the
				// holder only for the duration of this extraction, even when the wrapped extractor
				// throws.
				ClientHttpResponseHolder.set(response);
				return extractor.extractData(response);
			} finally {
				ClientHttpResponseHolder.clear();
			}
		}
	}
}
