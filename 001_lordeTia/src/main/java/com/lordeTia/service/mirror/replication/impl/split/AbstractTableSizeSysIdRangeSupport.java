/*
 * Decides how many sys_id ranges a replication run is cut into, and hands the actual cutting to
 * the injected splitter. The record count comes from the context when it is already set. Otherwise
 * it is fetched from the data provider, but only when the aggregate plugin is available and the
 * job's countRecords option is true. That count can be filtered by the context's encoded query.
 * The range count is the record count divided by the context's split batch size; with no count it
 * is the worker thread count.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractTableSizeSysIdRangeSupport implements SysIdRangeSupport {

	@Autowired
	private TaskLogger taskLogger;

	@Autowired
	private SysIdRangeSplitter splitter;

	@Value("${serviceNow.asyncWorker.threadPool.size}")
	private int workerThreadCount;

	/**
	 * Leaves splitter, logger and thread count to Spring field injection, while the other
	 * constructor sets them directly.
	 */
	public AbstractTableSizeSysIdRangeSupport() {
	}
	
	public AbstractTableSizeSysIdRangeSupport(SysIdRangeSplitter splitter, TaskLogger taskLogger, int workerThreadCount) {
		this.splitter = splitter;
		this.taskLogger = taskLogger;
		this.workerThreadCount = workerThreadCount;
	}

	protected <C extends ReplicationContext> List<Range<String>> split(C ctx, boolean applyEncodedQuery) {

		final MirrorJobData jobData = ctx.getJobData();
		final SynchronizationTable table = jobData.getSncTable().getMainTable();

		final SncEncodedQuery sncEncodedQuery = getEncodedQuery(applyEncodedQuery, ctx);

		Long count = ctx.getSysIdRangeRecordsCount();

		if (count == null && jobData.isAggregatePluginAvailable() && Boolean.TRUE.equals(jobData.getOptions().getCountRecords())) {

			taskLogger.log("Counting records in %s.", table.getName(), getClass());

			count = ctx.getDataProviderService().getUpdatedCount(jobData.getSync().getMirrorDbPriorityId(), table.getName(), sncEncodedQuery, null, table.getSysColumnsList().get(0), table.getTableInfo());

			taskLogger.log("Number of records in %s: %,d", table.getName(), count, getClass());
		}

		// without a record count, use one range per worker thread
		final double splitCount = count == null
				? workerThreadCount
				: (double) count / ctx.splitContextBatchSize();


		// Example: 25,000 records with a batch size of 10,000 give 2.5, which rounds up to 3 and
		// is then kept within 1..workerThreadCount, so 8 threads yield 3 ranges and 0 records
		// still yield 1; Math.clamp throws if workerThreadCount is below 1.
		return splitter.split(Math.clamp((int) Math.ceil(splitCount),1, workerThreadCount));
	}

	/**
	 * Never returns null: a missing context query, or applyEncodedQuery false, both give an empty
	 * SncEncodedQuery.
	 */
	private <C extends ReplicationContext> SncEncodedQuery getEncodedQuery(boolean applyEncodedQuery, C ctx) {
		final SncEncodedQuery encodedQuery;
		if (applyEncodedQuery) {
			encodedQuery = ctx.getEncodedQuery();
		} else {
			encodedQuery = new SncEncodedQuery();
		}
		
		if (encodedQuery == null) {
			return new SncEncodedQuery();
		}

		return encodedQuery;
	}
}
