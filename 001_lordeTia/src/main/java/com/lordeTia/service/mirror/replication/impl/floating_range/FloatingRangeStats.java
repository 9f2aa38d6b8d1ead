/*
 * Collects, per full range, how many batches came back with each record count. It renders a
 * one-line summary that first drops each range's most recent batch, then reports totals, the count
 * of batches below the target size, min, max and average.
 */
package com.lordeTia.service.mirror.replication.impl.floating_range;

import com.google.common.collect.Range;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

class FloatingRangeStats {
    /**
     * Maps each full range to a map from records in a batch to the number of batches with that
     * count.
     */
    private final Map<Range<String>, Map<Integer, Integer>> batchSizesPerRange = new HashMap<>();
    /**
     * Holds the record count of the latest batch per range; toString subtracts one batch of this
     * size per range.
     */
    private final Map<Range<String>, Integer> lastBatchSize = new HashMap<>();
    private final Integer batchSize;

    /**
     * @param batchSize optimum batch size to record smaller ranges
     */
    public FloatingRangeStats(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public synchronized void store(Range<String> fullRange, Integer recordsInBatch) {
        // A null record count is counted as a batch of 0.
        Integer key = recordsInBatch != null ? recordsInBatch : 0;
        batchSizesPerRange.putIfAbsent(fullRange, new HashMap<>());
        Map<Integer, Integer> batchSizes = batchSizesPerRange.get(fullRange);
        if (batchSizes.containsKey(key) == false) {
            batchSizes.put(key, 1);
        } else {
            batchSizes.put(key, batchSizes.get(key) + 1);
        }

        lastBatchSize.put(fullRange, key);
    }

    @Override
    public String toString() {
        // Example: one range with batches of 100, 100 and 37 (last) and batchSize 100 gives
        // {100=2, 37=0}, so requests=2, smaller than 100=0, min=100, max=100, avg=100.00.
        Map<Integer, Integer> batchSizes = removeLastBatches(joinBatchSizesIntoSingleMap());

        int batchCount = Math.max(batchSizes.values().stream().mapToInt(Integer::intValue).sum(), 0);
        int smallCount = 0;
        long sum = 0;
        for (Map.Entry<Integer, Integer> entry : batchSizes.entrySet()) {
            sum += ((long) entry.getKey().intValue() * (long) entry.getValue().intValue());
            if (entry.getKey() < batchSize) {
                smallCount += entry.getValue();
            }
        }
        sum = Math.max(sum, 0);
        smallCount = Math.max(smallCount, 0);

        var orderedBatchSizes = new TreeSet<Integer>(batchSizes.keySet());
        Integer min = null;
        Integer max = null;
        // Keys whose count dropped to 0 stay in the set, so the skipped smallest may be such a
        // size; with only one distinct size, min and max stay null and print as "-".
        if(orderedBatchSizes.size() > 1) {
            // the smallest batch size is skipped
            Iterator<Integer> ascIterator = orderedBatchSizes.iterator();
            ascIterator.next();
            min = ascIterator.next();
            max = !orderedBatchSizes.isEmpty() ? orderedBatchSizes.last() : null;
        }
        return "Floating range: requests=" + format(batchCount)
                + ", ranges=" + format(batchSizesPerRange.size())
                + ", smaller than " + batchSize + "=" + format(smallCount)
                + ", min=" + format(min)
                + ", max=" + format(max)
                + ", avg=" + format(batchCount == 0 ? null : (float) sum / batchCount);
    }

    private Map<Integer, Integer> joinBatchSizesIntoSingleMap() {
        Map<Integer, Integer> map = new HashMap<>();
        for (Map<Integer, Integer> value : batchSizesPerRange.values()) {
            value.forEach((batchSizeKey, count) -> map.merge(batchSizeKey, count, Integer::sum));
        }
        return map;
    }

    private Map<Integer, Integer> removeLastBatches(Map<Integer, Integer> map) {
        for (Integer value : lastBatchSize.values()) {
            map.put(value, Math.max(0, map.get(value) - 1));
        }
        return map;
    }

    /**
     * Floats and doubles get two decimals, null becomes "-", and anything else is returned
     * unchanged.
     */
    public Object format(Object value) {
        if (value == null) {
            return "-";

        }
        if (value instanceof Double || value instanceof Float) {
            return String.format("%.2f", value);
        }
        return value;
    }
}
