package com.lordeTia.ws.httpclient.metrics.impl;

import com.lordeTia.metrics.utils.HumanReadableUtils;
import com.lordeTia.ws.httpclient.metrics.HttpMetrics;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Rows keyed by minute number; output follows insertion order. Keys must be at least 1, or the
 * clamp in humanReadable throws.
 */
public class PerMinuteMetrics extends LinkedHashMap<Integer, HttpMetrics> {

	private final LocalDateTime startedGatheringOn;
	private final LocalDateTime gatheredOn;

	public PerMinuteMetrics(LocalDateTime startedGatheringOn, LocalDateTime gatheredOn) {
		this.startedGatheringOn = startedGatheringOn;
		this.gatheredOn = gatheredOn;
	}

	/**
	 * Writes one "group: HH:mm:ss.SSS" per minute with no separator between them. A null or empty
	 * groups set prints 00:00:00.000.
	 */
	public String humanReadableTotal(String metricGroup, Set<String> groups) {
		final StringBuilder sb = new StringBuilder();
		for(Map.Entry<Integer, HttpMetrics> entry : this.entrySet()){
			sb.append(metricGroup);
			sb.append(": ");

			long avg = 0;
			if( groups != null && !groups.isEmpty())
				avg= entry.getValue().averageOf(groups);
			sb.append(DurationFormatUtils.formatDuration(avg,"HH:mm:ss.SSS"));
		}
		return sb.toString();
	}
	/**
	 * Calculates the human-readable string of all metrics calculated from requests processing per minute.
	 * Example:
	 *
	 *   Getting all Change Requests: 00:00:00.008 (7 transactions, 7.00 per minute, 0 errors, 00:00:00.000 tx time)
	 *   Getting all Change Tasks: 00:00:00.009 (7 transactions, 7.00 per minute, 0 errors, 00:00:00.000 tx time)
	 *   ...
	 *
	 * @return human-readable summary of metrics calculated from requests processing, grouped by request types, per minute
	 */
	public String humanReadable(Set<String> groups) {
		return this.humanReadable(groups, false);
	}

	/**
	 * Calculates the human-readable string of all metrics calculated from requests processing per minute.
	 * Example:
	 *
	 *   Getting all Change Requests: 00:00:00.008 (7 transactions, 7.00 per minute, 0 errors, 00:00:00.000 tx time)
	 *   Getting all Change Tasks: 00:00:00.009 (7 transactions, 7.00 per minute, 0 errors, 00:00:00.000 tx time)
	 *   ...
	 *
	 * @param includeRecordsCount if true adds number of records (with grouping separators) at the end of each row
	 * @return human-readable summary of metrics calculated from requests processing, grouped by request types, per minute
	 */
	public String humanReadable(final Set<String> groups, boolean includeRecordsCount) {
		final StringBuilder sb = new StringBuilder();

		for(Map.Entry<Integer, HttpMetrics> entry : this.entrySet()){
			long count = entry.getValue().countOf(groups);
			long errorCount = entry.getValue().errorsOf(groups);
			long recordCount = entry.getValue().recordCountOf(groups);

			Integer minute = entry.getKey();
			// The label uses the original key, so it must be written before minute is reassigned
			// below.
			HumanReadableUtils.logMinutes(minute, sb).append(": ");

			//calculate actual minutes
			Duration duration = Duration.between(this.startedGatheringOn, this.gatheredOn);
			// The rate divides by the elapsed gathering minutes, capped at the key. Example: 2m30s
			// elapsed gives 3; key 5 divides by 3, key 2 divides by 2. With a key below 1, min
			// exceeds max and Math.clamp throws.
			minute = Math.clamp(duration.toMinutes() + 1, 1, minute);
			sb.append(DurationFormatUtils.formatDuration(
					entry.getValue().averageOf(groups), "HH:mm:ss.SSS"));

			sb.append(" (");

			final String serverAverage = DurationFormatUtils.formatDuration(
					entry.getValue().serverAverageOf(groups), "HH:mm:ss.SSS");

			// Example: 7 transactions over a divisor of 1 prints "7.00 per minute".
			sb.append(
					String.format("%d transactions, %.2f per minute, %d errors, %s tx time",
					  count, (double) count/minute, errorCount, serverAverage));

			if (includeRecordsCount) {
				// %,d inserts the default locale's grouping separators, e.g. 12,345.
				sb.append(String.format(", %,d records", recordCount));
			}
			sb.append(")\n");
		}
		return sb.toString();
	}

	/**
	 * Union of the groups seen in any minute.
	 */
	public Set<String> getAllGroups() {
		final Set<String> allGroups = new HashSet<>();

		for(HttpMetrics metrics : this.values() ){
			allGroups.addAll(metrics.getAllGroups());
		}
		return allGroups;
	}

	/**
	 * Sums the request counts of all minutes.
	 *
	 * @return request counts keyed by request object name, ordered by count descending
	 */
	public Map<String, Integer> getRequestCounts() {
		// Sums each request name's counts across all minutes.
		final Map<String, Integer> result = new HashMap<>();

		for (Map.Entry<Integer, HttpMetrics> e : this.entrySet()) {

			for (Map.Entry<String, Integer> reqCountMap : e.getValue().getRequestCounts().entrySet()) {
				result.merge(reqCountMap.getKey(), reqCountMap.getValue(), Integer::sum);
			}
		}

		// LinkedHashMap keeps the descending-count order. Keys are already unique, so the merge
		// function never runs. Equal counts come out in no fixed order.
		return result.entrySet().stream()
				.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						Map.Entry::getValue,
						(e1, e2) -> e1,
						LinkedHashMap::new));
	}


}
