/*
 * Chooses the batch size for metadata record queries: the restDefault property when the configured
 * API type is PERFORMANCE, otherwise the general records property. Neither property has a default,
 * so startup fails if either one is missing.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RecordBatchSize {

	@Autowired
	private ServiceNowConfig serviceNowConfig;

	@Value("${serviceNow.number.of.records}")
	private Integer recordBatchSize;

	@Value("${serviceNow.number.of.records.restDefault}")
	private Integer recordBatchSizeRestDefault;


	public Integer metaDataRecordBatchSize() {
		return serviceNowConfig.getApi() == ApiType.PERFORMANCE ? recordBatchSizeRestDefault : recordBatchSize;
	}
}
