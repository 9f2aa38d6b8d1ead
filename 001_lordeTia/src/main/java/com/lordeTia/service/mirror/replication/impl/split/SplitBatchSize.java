/*
 * Picks which of the job's batch sizes sets the size of one sys_id range, from the
 * lordeTia.replication.split.sizeType setting, which defaults to SMART when unset.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.lordeTia.service.mirror.MirrorJobPerformance;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SplitBatchSize {

	@Autowired
	private ServiceNowConfig serviceNowConfig;

	@Value("${lordeTia.replication.split.sizeType:SMART}")
	private SplitBatchSizeType splitBatchSizeType;

	public int get(MirrorJobPerformance mirrorJobPerformance) {
		final int splitBatchSize;

		if (splitBatchSizeType == SplitBatchSizeType.KEY_BATCH_SIZE) {
			splitBatchSize = mirrorJobPerformance.keyBatchSize();
		} else if (splitBatchSizeType == SplitBatchSizeType.RECORDS_BATCH_SIZE) {
			splitBatchSize = mirrorJobPerformance.recordBatchSize();
		} else if (splitBatchSizeType == SplitBatchSizeType.DB_COMMIT_BATCH_SIZE) {
			splitBatchSize = mirrorJobPerformance.commitBatchSize();
		} else if (serviceNowConfig.getApi() == ApiType.REST) {
			splitBatchSize = mirrorJobPerformance.recordBatchSize();
		} else if (serviceNowConfig.getApi() == ApiType.PERFORMANCE) {
			splitBatchSize = mirrorJobPerformance.commitBatchSize();
		} else {
			splitBatchSize = mirrorJobPerformance.keyBatchSize();
		}
		return splitBatchSize;
	}
}
