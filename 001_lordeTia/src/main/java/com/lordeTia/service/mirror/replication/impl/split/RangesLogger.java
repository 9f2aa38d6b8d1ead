/*
 * Logs a sys_id split: a single range is reported as the split not being used, several ranges are
 * logged with their count and short forms, and an empty list logs nothing.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.List;

public class RangesLogger {

	public static void log(TaskLogger taskLogger, List<Range<String>> ranges) {
		if (ranges.size() == 1) {
			taskLogger.log("SysId Namespace Split: not used", RangesLogger.class);
		} else if (ranges.size() > 1) {
			List<String> shortRanges = new ArrayList<>(ranges.size());

			for (Range<String> range : ranges) {
				shortRanges.add(RangeUtils.toShortString(range));
			}

			taskLogger.log("SysId Namespace Split: %,d ranges: %s", ranges.size(), StringUtilsExtension.join(shortRanges, ", "), RangesLogger.class);
		}
	}
}
