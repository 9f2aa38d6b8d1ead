/*
 * Wraps a plain key prefix so ClusteredKey can append the cluster node id to it.
 */
package com.lordeTia.config;

public class ClusteredKeyPrefix {
    private final String keyPrefix;

    public ClusteredKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    @Override
    public String toString() {
        return keyPrefix;
    }
}
