/*
 * Split strategy that ignores the context and always returns one range, the whole space of the
 * default SingleSysIdRange.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Collections;
import java.util.List;

public class SingleRangeSysIdRangeSupport implements SysIdRangeSupport {

	@Override
	public <C extends ReplicationContext> List<Range<String>> split(C ctx) {
		return Collections.singletonList(SysIdRangeSplitter.SINGLE_RANGE);
	}
}
