package com.lordeTia.metrics;

import com.lordeTia.service.mirror.MirrorJobDataHolder;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * <p>
 * Stores mapping against SyncId, so each sync works with it's unique Metrics.
 * </p>
 */
public class PerIdMetricsHolder<T> {

    /**
     * Keyed by sync entity id. ConcurrentHashMap lets concurrent syncs add and remove their own
     * entries.
     */
    private final Map<Long, T> metricsMap = new ConcurrentHashMap<>();
    private final MirrorJobDataHolder mirrorJobDataHolder;
    private final T noopMetrics;

    public PerIdMetricsHolder(MirrorJobDataHolder mirrorJobDataHolder, T noopMetrics) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
        this.noopMetrics = noopMetrics;
    }

    /**
     * Adds new metrics.
     */
    public void init(Supplier<T> createMetrics) {
        // This needs a current sync with an entity id. Unlike get(), it has no fallback, and the
        // chained calls throw if either is missing. Calling it again for the same sync replaces
        // the metrics.
        init(mirrorJobDataHolder.get().getSync().getEntityId(), createMetrics);
    }

    /**
     * Adds new metrics.
     */
    private void init(Long syncId, Supplier<T> createMetrics) {
        metricsMap.put(syncId, createMetrics.get());
    }

    /**
     * Cleans up metrics for current sync.
     */
    public void cleanup() {
        getSyncId().ifPresent(metricsMap::remove);
    }

    /**
     * Gets the metrics for job for current sync.
     */
    public T get() {
        Optional<Long> syncId = getSyncId();
        // If no sync is resolvable, or init never ran for it, callers get the shared no-op
        // instance instead of null.
        if (syncId.isEmpty() || !metricsMap.containsKey(syncId.get())) {
            return noopMetrics;
        }
        return metricsMap.getOrDefault(syncId.get(), noopMetrics);
    }

    private Optional<Long> getSyncId() {
        if (mirrorJobDataHolder == null || mirrorJobDataHolder.get() == null || mirrorJobDataHolder.get().getSync() == null || mirrorJobDataHolder.get().getSync().getEntityId() == null) {
            return Optional.empty();
        }
        return Optional.of(mirrorJobDataHolder.get().getSync().getEntityId());
    }
}
