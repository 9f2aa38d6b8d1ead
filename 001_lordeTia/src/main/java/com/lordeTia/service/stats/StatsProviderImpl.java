/*
 * Builds a one-line summary by pulling each statistic from StatsLoader in a fixed order and
 * joining them through the inner Message builder. Text added with append ends with "; ", while
 * appendNoDelimiter adds no separator. Duration lists are formatted as "duration (records)" and
 * separated by commas.
 */
package com.lordeTia.service.stats;

import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatsProviderImpl implements StatsProvider
{
	@Autowired
	private StatsLoader statsLoader;

	@Override
	public String gather()
	{
		Message message = new Message();

		message.append(statsLoader.getSyncsCounts().toString());

		List<Long> biggestMirrorTablesCounts = statsLoader.findBiggestMirrorTablesCounts();
		// The joined counts are passed as a format argument, so they are inserted at %s.
		message.append("Largest tables: %s", StringUtilsExtension.join(biggestMirrorTablesCounts, ", "));

		// appendNoDelimiter places the label directly before the following append, so the label
		// and its counts form one entry ending in "; ".
		message.appendNoDelimiter("Inc. Schedulers: ").append(statsLoader.getIncrementalLoadSchedulerCounts().toString());
		message.appendNoDelimiter("Full Schedulers: ").append(statsLoader.getFullLoadSchedulerCounts().toString());

		List<StatsCountEntity> lastWeekDurations = statsLoader.findLongestDurationsLastWeek();
		message.append("Longest durations last week: " + formatDurations(lastWeekDurations));

		List<StatsCountEntity> longestDurationsEver = statsLoader.findLongestDurationsEver();
		// The last entry uses appendNoDelimiter, so the message does not end with "; ".
		message.appendNoDelimiter("Longest durations ever: " + formatDurations(longestDurationsEver));

		return message.toString();
	}

	/**
	 * Two entries give "D1 (n1), D2 (n2)"; an empty list gives an empty string.
	 */
	private String formatDurations(List<StatsCountEntity> statsCounts )
	{
		StringBuilder formatted = new StringBuilder();
		for (StatsCountEntity statsCount : statsCounts)
		{
			if (!formatted.isEmpty()) {
				formatted.append(", ");
			}

			formatted.append(DateUtils.formatDuration(statsCount.getCount()));
			formatted.append(" (");
			formatted.append(statsCount.getNumberOfRecords());
			formatted.append(")");
		}

		return formatted.toString();
	}
	private static final class Message
	{
		private final StringBuilder logMessageBuilder = new StringBuilder();

		public Message append(String strToAppend, Object... args)
		{
			// With no varargs the array is empty, not null, so the text still goes through
			// String.format.
			appendString(strToAppend + "; ", args);
			return this;
		}

		public Message appendNoDelimiter(String strToAppend, Object... args)
		{
			// The string is formatted here and its args are passed again, so appendString formats
			// the result a second time.
			appendString(String.format(strToAppend, args), args);
			return this;
		}

		private void appendString(String strToAppend, Object... args)
		{
			if(args == null)
			{
				logMessageBuilder.append(strToAppend);
			}
			else
			{
				logMessageBuilder.append(String.format(strToAppend, args));
			}
		}

		@Override
		public String toString()
		{
			return logMessageBuilder.toString();
		}
	}
}
