/*
 * Turns one metrics snapshot into text reports for a target: one over all groups, one per group,
 * and a split into important methods plus everything else, in both plain and averages form.
 * provide takes the snapshot and the per-minute view once, up front, so every report in a single
 * Data describes the same samples. DataImpl holds the results and assembles them into an indented
 * report.
 */
package com.lordeTia.mirrordb.metrics.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lordeTia.metrics.PerMinuteMetrics;
import com.lordeTia.mirrordb.metrics.HumanReadable;
import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetric;
import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetricsProvider;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

public class MirrorDaoMetricsProviderImpl implements MirrorDaoMetricsProvider {

	private final HumanReadable humanReadable;

	@Autowired
	public MirrorDaoMetricsProviderImpl(final HumanReadable humanReadable) {
		this.humanReadable = humanReadable;
	}

	@Override
	public MirrorDaoMetricsProvider.Data provide(final MirrorDaoMetrics metrics, final int[] minutesToShow, final String targetName) {
		final LocalDateTime now = LocalDateTime.now();
		final MirrorDaoDiscreteMetrics all = metrics.getAll();

		final Set<String> groups = humanReadable.sortGroups(all.getAllGroups());

		// The view is taken relative to the single now read above, so all reports share one
		// reference time.
		final PerMinuteMetrics<MirrorDaoDiscreteMetric, MirrorDaoDiscreteMetrics> perMinuteMetrics = all.getSeveralLastMinutes(now, minutesToShow);
		final String allMetricsAsText = humanReadable.humanReadable(perMinuteMetrics, groups);
		// LinkedHashMap keeps the order from sortGroups; groups whose short names coincide
		// overwrite each other, so the later group wins.
		final Map<String, String> perGroup = Maps.newLinkedHashMapWithExpectedSize(groups.size());

		for (final String group : groups) {
			final Set<String> singleGroupSet = Sets.newHashSet(group);
			perGroup.put(humanReadable.getShortMethodName(group), humanReadable.humanReadable(perMinuteMetrics, singleGroupSet));
		}

		final Map<String, String> importantPerGroup = new LinkedHashMap<>();
		final Map<String, String> importantPerGroupAverages = new LinkedHashMap<>();
		// Important methods are reported even when they are absent from this snapshot's groups,
		// and their order here fixes the order of both maps.
		for (final String group : humanReadable.getImportantMethods()) {
			final Set<String> singleGroupSet = Sets.newHashSet(group);
			importantPerGroup.put(humanReadable.getShortMethodName(group), humanReadable.humanReadable(perMinuteMetrics, singleGroupSet));
			importantPerGroupAverages.put(humanReadable.getShortMethodName(group), humanReadable.humanReadableAverages(perMinuteMetrics, singleGroupSet));
		}
		// What is left after removing the important methods forms the catch-all; if every group is
		// important the set is empty, and an important method whose short name is other would be
		// overwritten below.
		final Set<String> allNonImportant = new HashSet<>(groups);
		allNonImportant.removeAll(humanReadable.getImportantMethods());

		importantPerGroup.put("other", humanReadable.humanReadable(perMinuteMetrics, allNonImportant));
		importantPerGroupAverages.put("other", humanReadable.humanReadableAverages(perMinuteMetrics, allNonImportant));

		return new DataImpl(allMetricsAsText, perGroup, importantPerGroup, importantPerGroupAverages, targetName);
	}

	public static class DataImpl implements MirrorDaoMetricsProvider.Data {

		/**
		 * Each run of non-newline characters that ends in a newline gets three leading spaces:
		 * a\nb\n becomes three spaces, a, newline, three spaces, b, newline, while a final line
		 * without a newline and blank lines stay unindented.
		 */
		private static final String SUB_SECTION_LINE_REGEX = "(.+\n)";
		private static final String SUB_SECTION_LINE_REPLACEMENT = "   $1";
		private static final Pattern REGEX = Pattern.compile(SUB_SECTION_LINE_REGEX);

		private final String allMetricsAsText;
		private final Map<String, String> perGroup;
		private final Map<String, String> importantPerGroup;
		private final Map<String, String> importantPerGroupAverages;
		private final String targetName;

		public DataImpl(final String allMetricsAsText, final Map<String, String> perGroup, final Map<String, String> importantPerGroup, final Map<String, String> importantPerGroupAverages,
				final String targetName) {
			this.allMetricsAsText = allMetricsAsText;
			this.perGroup = perGroup;
			this.importantPerGroup = importantPerGroup;
			this.importantPerGroupAverages = importantPerGroupAverages;
			this.targetName = targetName;
		}

		@Override
		public String getAllGroupsMetrics() {
			return allMetricsAsText;
		}

		@Override
		public Map<String, String> getImportantPerGroup() {
			// Returns the held map itself, so changes a caller makes show up in this object too.
			return importantPerGroup;
		}

		@Override
		public Map<String, String> getImportantPerGroupAverages() {
			return importantPerGroupAverages;
		}

		@Override
		public String allMetricsAsText() {

			final StringBuilder sb = new StringBuilder();
			// Layout: a header line, the all-group text, then for each group an indented
			// sub-header followed by that group's text shifted right by three spaces.
			sb.append(targetName).append(" Response Time").append("\n");

			sb.append(allMetricsAsText).append("\n");
			for (final Map.Entry<String, String> entry : perGroup.entrySet()) {
				sb.append("   ").append(targetName).append(" Response Time: ").append(entry.getKey()).append("\n");
				sb.append(REGEX.matcher(entry.getValue()).replaceAll(SUB_SECTION_LINE_REPLACEMENT)).append("\n");
			}
			return sb.toString();
		}

	}
}
