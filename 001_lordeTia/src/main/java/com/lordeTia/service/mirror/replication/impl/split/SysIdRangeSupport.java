/*
 * Strategy that turns a replication context into the list of sys_id ranges to process.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;

public interface SysIdRangeSupport {
	<C extends ReplicationContext> List<Range<String>> split(C ctx);
}
