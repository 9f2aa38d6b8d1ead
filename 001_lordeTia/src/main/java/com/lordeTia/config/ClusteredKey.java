/*
 * Builds a node-specific key string once, at construction. The string is the prefix's text, then a
 * dot, then ClusterNodeIdHolder.CLUSTER_NODE_ID.
 */
package com.lordeTia.config;

import com.lordeTia.service.cluster.ClusterNodeIdHolder;

public class ClusteredKey {
    private final String key;

    public ClusteredKey(ClusteredKeyPrefix keyPrefix) {
        this.key = getName(keyPrefix);
    }

    @Override
    public String toString() {
        return key;
    }

    public static String getName(ClusteredKeyPrefix keyPrefix) {
        return keyPrefix + "." + ClusterNodeIdHolder.CLUSTER_NODE_ID;
    }
}
