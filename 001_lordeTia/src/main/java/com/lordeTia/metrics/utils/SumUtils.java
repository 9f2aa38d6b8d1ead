package com.lordeTia.metrics.utils;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.util.Assert;

public class SumUtils {

    private SumUtils() {
    }

    /**
     * Sums the values of the metrics stored under given keys.
     */
    public static <T> int sumInt(Map<String, T> metrics, Set<String> keys, Function<T, Integer> getValue) {
        // Keys missing from the map are skipped. A null value returned by getValue throws on
        // unboxing.
        Assert.notNull(keys, "Keys have to be specified.");
        // This is int arithmetic, so totals past Integer.MAX_VALUE wrap around.
        int count = 0;
        for (String key : keys) {
            T metric = metrics.get(key);
            if (metric != null) {
                count += getValue.apply(metric);
            }
        }
        return count;
    }

    /**
     * Sums the values of the metrics stored under given keys.
     */
    public static <T> long sumLong(Map<String, T> metrics, Set<String> keys, Function<T, Long> getValue) {
        Assert.notNull(keys, "Keys have to be specified.");
        long count = 0L;
        for (String key : keys) {
            T metric = metrics.get(key);
            if (metric != null) {
                count += getValue.apply(metric);
            }
        }
        return count;
    }

    /**
     * Sums the values of the metrics stored under given keys.
     */
    public static <T> Duration sumDuration(Map<String, T> metrics, Set<String> keys, Function<T, Duration> getValue) {
        Assert.notNull(keys, "Keys have to be specified.");
        Duration duration = Duration.ZERO;
        for (String key : keys) {
            T metric = metrics.get(key);
            if (metric != null) {
                duration = duration.plus(getValue.apply(metric));
            }
        }
        return duration;
    }

    /**
     * Sums the values for given collection of metrics.
     */
    public static <T> long sumLong(Collection<T> collection, Function<T, Long> getValue) {
        // An empty collection gives 0. A null value returned by getValue throws on unboxing.
        Assert.notNull(collection, "Collection have to be specified.");
        Long value = 0L;
        for (T entity : collection) {
            value += getValue.apply(entity);
        }
        return value;
    }

    /**
     * Sums the values for given collection of metrics.
     */
    public static <T> long sumIntAsLong(Collection<T> collection, Function<T, Integer> getValue) {
        // Unlike sumLong, a null collection fails at the loop rather than at an assertion. Each
        // int is widened before adding, so the total does not wrap at the int limit.
        Long value = 0L;
        for (T entity : collection) {
            value += getValue.apply(entity);
        }
        return value;
    }

}
