package com.lordeTia.dataviewer;

import com.lordeTia.util.lang.NumberUtils;

import java.math.BigDecimal;

/**
 * To calculate the value of metadata synchronization, we can think of time as steps.
 * Each step is an event that occurs during the synchronisation process.
 */
public class DataViewerMetadataLoadProgress {

	/**
	 * Must match the number of load() calls made per sync in processSync. For example, 3 syncs
	 * give 3 × 5 = 15 steps.
	 */
	private static final int NUMBER_OF_STEPS_TO_FETCH_META_DATA = 5;

	private BigDecimal currentStepCount = BigDecimal.ZERO;

	private final int syncCount;

	public DataViewerMetadataLoadProgress(int syncCount) {
		this.syncCount = syncCount;
	}

	public void fetchMetadata() {
		// Clamped to the range 0 to total, so extra calls never push progress past the total.
		currentStepCount = withinBoundaries(currentStepCount.add(BigDecimal.ONE));
	}

	private BigDecimal withinBoundaries(BigDecimal value) {
		return NumberUtils.within(value, BigDecimal.ZERO, BigDecimal.valueOf(getTotalStepCount()));
	}

	public int getCurrentStepCount() {
		return currentStepCount.intValue();
	}

	public int getTotalStepCount() {
		return syncCount * NUMBER_OF_STEPS_TO_FETCH_META_DATA;
	}
}
