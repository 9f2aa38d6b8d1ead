/*
 * Keeps the read replica name chosen for the current thread while a supplier or runnable runs.
 * Code deeper in the call, such as ReadReplicaProviderImpl, reads it through get(). Names are
 * wrapped in Value so that "set to null" differs from "never set": get() returns null only outside
 * a callWithReadReplica call.
 */
package com.lordeTia.ws_impl;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ReadReplicaHolder {

    private final ThreadLocal<Value> readReplicaHolder = new ThreadLocal<>();

    public <T> T callWithReadReplica(String readReplica, Supplier<T> supplier) {
        try {
            readReplicaHolder.set(Value.of(readReplica));
            return supplier.get();
        } finally {
            // The finally block clears the slot even when the supplier throws. Because it removes
            // instead of restoring, an outer call's value is also gone after a nested call
            // returns.
            readReplicaHolder.remove();
        }
    }

    public void runWithReadReplica(String readReplica, Runnable runnable) {
        callWithReadReplica(readReplica, () -> {
            runnable.run();
            return null;
        });
    }

    public Value get() {
        return readReplicaHolder.get();
    }

    public static class Value {

        /**
         * null and "" map to shared instances; any other name gets a new wrapper.
         */
        private static final Value NULL_INSTANCE = new Value(null);

        private static final Value EMPTY_INSTANCE = new Value("");

        private final String value;

        private Value(String value) {
            this.value = value;
        }

        private static Value of(String value) {
            if (value == null) {
                return NULL_INSTANCE;
            }
            if ("".equals(value)) {
                return EMPTY_INSTANCE;
            }
            return new Value(value);
        }

        public String get() {
            return value;
        }
    }
}
