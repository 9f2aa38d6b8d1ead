/*
 * Immutable boolean state backed by two shared instances. Because from always returns ENABLED or
 * DISABLED and the constructor is private, states with the same value are the same object.
 */
package com.lordeTia.service.index.impl;

import com.lordeTia.service.index.IndexReplicationFeatureState;

public class IndexReplicationFeatureStateImpl implements IndexReplicationFeatureState {
    private static final IndexReplicationFeatureState ENABLED = new IndexReplicationFeatureStateImpl(true);
    private static final IndexReplicationFeatureState DISABLED = new IndexReplicationFeatureStateImpl(false);

    private final boolean enabled;

    private IndexReplicationFeatureStateImpl(boolean enabled) {
        this.enabled = enabled;
    }

    public static IndexReplicationFeatureState from(boolean enabled) {
        return enabled ? ENABLED : DISABLED;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
