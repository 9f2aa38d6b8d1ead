package com.lordeTia.service.metaData;

import com.lordeTia.util.lang.NumberUtils;

import java.math.BigDecimal;
import java.math.MathContext;

public class BulkLoadProgress {
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100L);
    // each of these steps will increase the progress to show to user
    private static final int NUMBER_OF_STEPS_TO_FETCH_META_DATA = 2;
    // by how much the progress should increase per step
    private static final int PERCENT_TO_SHOW_PER_META_DATA_FETCH = 1;
    private final BigDecimal syncStepSize;
    private BigDecimal currentStepCount = BigDecimal.ZERO;
    private final int syncCount;
    private int syncsCreated = 0;

    public BulkLoadProgress(int syncCount) {
        this.syncCount = syncCount;

        // the remaining 2% are reserved for the meta data fetch steps
        BigDecimal percentForSyncs = BigDecimal.valueOf(98L);
        this.syncStepSize = percentForSyncs.divide(BigDecimal.valueOf(syncCount), MathContext.DECIMAL32);
    }

    public void fetchTablesFromSysDbObject() {
        currentStepCount = withinBoundaries(currentStepCount.add(BigDecimal.ONE));
    }

    public void fetchColumnsFromDictionary() {
        currentStepCount = withinBoundaries(currentStepCount.add(BigDecimal.ONE));
    }

    public void syncProcessed() {
        currentStepCount = withinBoundaries(currentStepCount.add(syncStepSize));

        syncsCreated++;

        if (syncsCreated >= syncCount) {
            // to not run into rounding issues
            currentStepCount = ONE_HUNDRED;
        }
    }

    private BigDecimal withinBoundaries(BigDecimal value) {
        return NumberUtils.within(value, BigDecimal.ZERO, ONE_HUNDRED);
    }

    public int getCurrentStepCount() {
        return currentStepCount.intValue();
    }

    public int getTotalStepCount() {
        return 100;
    }

}
