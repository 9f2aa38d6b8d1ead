package com.lordeTia.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.common.collect.Lists;

/**
 * List helpers; a null list counts as empty everywhere.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static <T> Stream<T> stream(Collection<T> list) {
        return list == null ? Stream.empty() : list.stream();
    }

    public static <T> Optional<T> first(List<T> list, Predicate<? super T> predicate) {
        return stream(list).filter(predicate).findFirst();
    }

    public static <T> T firstOrNull(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * A new list holding the first element followed by the others.
     */
    public static <T> List<T> join(T first, Collection<? extends T> others) {
        List<T> result = new ArrayList<>((others == null ? 0 : others.size()) + 1);
        result.add(first);
        if (others != null) {
            result.addAll(others);
        }
        return result;
    }

    /**
     * A new mutable list of the elements of the first list that the second does not hold, in the
     * first list's order.
     */
    public static <T> List<T> subtract(List<T> list, Collection<?> toRemove) {
        List<T> result = new ArrayList<>(list == null ? List.of() : list);
        if (toRemove != null) {
            result.removeAll(toRemove);
        }
        return result;
    }

    /**
     * Hands the list to the consumer in consecutive partitions of at most partitionSize elements.
     */
    public static <T> void withPartitions(List<T> list, int partitionSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Lists.partition(list, partitionSize).forEach(consumer);
    }
}
