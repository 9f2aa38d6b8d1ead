/*
 * Table-size split strategy that applies the context's encoded query, so a record count fetched
 * for the split covers only matching records before the range count is derived.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TableSizeSysIdRangeWithEncQuerySupport extends AbstractTableSizeSysIdRangeSupport {

	public TableSizeSysIdRangeWithEncQuerySupport() {
	}
	
	public TableSizeSysIdRangeWithEncQuerySupport(SysIdRangeSplitter splitter, TaskLogger taskLogger, int workerThreadCount) {
		super(splitter, taskLogger, workerThreadCount);
	}


	@Override
	public <C extends ReplicationContext> List<Range<String>> split(C ctx) {
		return split(ctx, true);
	}
}
