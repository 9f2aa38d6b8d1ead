package com.lordeTia.quartz.trigger;

import java.util.Collection;

import org.quartz.Trigger;

/**
 * Trigger helpers.
 */
public final class TriggerUtils {

    private TriggerUtils() {
    }

    /**
     * How many of the triggers have a key name starting with the prefix.
     */
    public static long countKeysKeyNamesStartingWith(Collection<? extends Trigger> triggers, String prefix) {
        if (triggers == null) {
            return 0;
        }
        return triggers.stream()
                .filter(it -> it.getKey() != null && it.getKey().getName() != null && it.getKey().getName().startsWith(prefix))
                .count();
    }
}
