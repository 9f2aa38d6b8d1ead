/*
 * Builds a FloatingRangeSupport for a replication when the feature is switched on and there is
 * something to upsert. The window size comes from the whole SysId space, the record total, the
 * configured ratio and the batch size.
 */
package com.lordeTia.service.mirror.replication.impl.floating_range;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.split.SingleSysIdRange;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FloatingRangeSupportFactory {
    @Autowired
    private TaskLogger taskLogger;
    @Value("${lordeTia.replication.floatingRange.enabled}")
    private boolean floatingRangeEnabled;
    /**
     * Multiplier applied together with the batch size when computing the floating range size.
     * Should be positive.
     */

    @Value("${lordeTia.replication.floatingRange.ratio}")
    private BigDecimal floatingRangeRatio;

    public Optional<FloatingRangeSupport> create(Long totalToUpsert, Integer batchSize) {
        // Requiring a positive total also keeps computeSize from dividing by zero.
        if (floatingRangeEnabled && totalToUpsert > 0L) {
            return Optional.of(new FloatingRangeSupport(computeSize(totalToUpsert, batchSize), batchSize, taskLogger));

        }
        return Optional.empty();
    }

    private BigInteger computeSize(Long totalToUpsert, Integer batchSize) {
        BigDecimal totalToUpsertBigDec = BigDecimal.valueOf(totalToUpsert);
        BigDecimal batchSizeBigDec = BigDecimal.valueOf(batchSize);
        BigDecimal singleRangeSize = new BigDecimal(SingleSysIdRange.getInstance().getSize());
        // The quotient keeps the dividend's scale of 0, so it is rounded half-up to a whole
        // number; e.g. space 1,000,000, total 10,000, ratio 1.5 and batch 200 give 100 × 1.5 × 200
        // = 30,000 positions, truncated to BigInteger.
        return singleRangeSize.divide(totalToUpsertBigDec, RoundingMode.HALF_UP).multiply(floatingRangeRatio).multiply(batchSizeBigDec).toBigInteger();
    }
}
