/*
 * Topics that a queue entry can carry, each with a readable label.
 */
package com.lordeTia.domain.sncPlugin;

public enum SncPluginTopic {
    SYNCHRONIZATION_DEFINITION("SynchronizationDefinition"),
    SYNCHRONIZATION_RUN("SynchronizationRun"),
    SYNCHRONIZATION_NEXT_RUN("SynchronizationNextRun");

    /**
     * This label is never what gets persisted; the entity stores name().
     */
    private final String label;

    SncPluginTopic(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
