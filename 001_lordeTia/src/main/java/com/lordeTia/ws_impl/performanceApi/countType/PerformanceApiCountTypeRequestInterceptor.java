/*
 * When the configured API is the performance one, adds sm_count_type=GlideRecord to aggregate
 * requests, and to POST requests that wrap an aggregate request. Table and count type come from
 * the current mirror job's sync when a job is bound, and from the thread holder otherwise. The
 * parameter is added when the request's object name matches that table and the type is
 * GLIDE_RECORD. It is also added when the object is in the configured table set.
 */
package com.lordeTia.ws_impl.performanceApi.countType;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.RequestInterceptor;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.rest.AggregateRestApiRequest;
import com.lordeTia.ws.requests.rest.PostRestApiRequest;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * In case of using the Performance Api, moves the count type to request param.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class PerformanceApiCountTypeRequestInterceptor implements RequestInterceptor {

	@Autowired
	private MirrorJobDataHolder mirrorJobDataHolder;
	@Autowired
	private PerformanceApiCountTypeHolder performanceApiCountTypeHolder;
	@Autowired
	private ServiceNowConfig serviceNowConfig;
	private ImmutableSet<String> glideRecordCountedTables = ImmutableSet.of();

	@Override
	public AbstractRequest preProcess(AbstractRequest request) {
		if (this.serviceNowConfig.getApi() != ApiType.PERFORMANCE) {
			return request;
		}
		if (!(request instanceof AggregateRestApiRequest) && !(request instanceof PostRestApiRequest && ((PostRestApiRequest) request).getOriginalRequest() instanceof AggregateRestApiRequest)) {
			return request;
		}
		Optional<MirrorJobData> mirrorJobDataOptional = this.mirrorJobDataHolder.getOptional();
		// With a mirror job bound, the holder is not consulted. A sync without a snow object adds
		// nothing, and then the configured table set is not checked either.
		if (mirrorJobDataOptional.isPresent()) {
			MirrorJobData mirrorJobData = mirrorJobDataOptional.get();
			SynchronizationEntity sync = mirrorJobData.getSync();
			if (sync != null && sync.getSnowObject() != null) {
				String syncTableName = sync.getSnowObject().getName();
				PerformanceApiCountType performanceApiCountType = mirrorJobData.getOptions().getPerformanceApiCountType();
				this.addParam(request, syncTableName, performanceApiCountType);
			}
		} else {
			// With no binding, both values are null. Objects.equals then matches only a null
			// object name, and a null type never equals GLIDE_RECORD, so only the configured set
			// can add the parameter.
			this.addParam(request, this.performanceApiCountTypeHolder.getTableName(), this.performanceApiCountTypeHolder.get());
		}

		return request;
	}

	private void addParam(AbstractRequest request, String syncTableName, PerformanceApiCountType syncTablePerformanceApiCountType) {
		// && binds tighter than ||, so a table in the configured set gets the parameter whatever
		// the count type or sync table.
		if (Objects.equals(request.getRequestObjectName(), syncTableName) && syncTablePerformanceApiCountType == PerformanceApiCountType.GLIDE_RECORD
				|| this.glideRecordCountedTables.contains(request.getRequestObjectName())) {
			request.addParam("sm_count_type", "GlideRecord");
		}
	}

	/**
	 * Spring injects the property through this setter after construction, replacing the initial
	 * empty set with the parsed comma-separated tables.
	 */
	@Value("${serviceNow.rest.performanceApi.glideRecordCountedTables:}")
	public void setGlideRecordCountedParams(String tables) {
		this.glideRecordCountedTables = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(tables);
	}


}
