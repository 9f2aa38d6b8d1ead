/*
 * Defines the temp-table choices for a synchronization, each with a short name used for storage
 * and label keys for display. A static check tells whether a given synchronization can use temp
 * tables at all.
 */
package com.lordeTia.domain.synchronization.options;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

import org.springframework.util.Assert;

public enum UseTmpTablesOption implements Option {

    NO("NO"),
    YES_RENAME_TABLE("YES_RENAME"),
    YES_COPY_DATA("YES_COPY"),
    SYSTEM("SYSTEM");

    public static final String LABEL_PREFIX = "application.sync.options.useTmpTables";
    /**
     * Upper bound on a short name's length, checked when each constant is built.
     */
    public static final int MAX_SHORT_NAME_LENGTH = 10;

    private final String label;
    private final String labelFolders;
    private final String shortName;

    UseTmpTablesOption(String shortName) {
        // The check runs while the enum class loads, so a short name longer than 10 characters
        // stops the class from initializing at all.
        Assert.isTrue(shortName.length() <= MAX_SHORT_NAME_LENGTH, "Failed to instantiate " + this.name()
                + ". The length of a short name must not exceed " + MAX_SHORT_NAME_LENGTH + " characters.");

        // Label keys come from the constant name, e.g. YES_COPY_DATA gives
        // "application.sync.options.useTmpTables.YES_COPY_DATA", and its folders key adds
        // ".folders".
        this.label = LABEL_PREFIX + "." + this.name();
        this.labelFolders = LABEL_PREFIX + "." + this.name() + ".folders";
        this.shortName = shortName;
    }

    @Override
    public String getName() {
        return this.name();
    }

    @Override
    public String getLabel() {
        return label;
    }

    public String getLabelFolders() {
        return labelFolders;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Checks whether the use of temp tables is available for specified {@link SynchronizationEntity}.
     * No matter if enabled in options.
     *
     * @param sync {@link SynchronizationEntity} to check against.
     * @return true if available.
     */
    public static boolean isAvailable(SynchronizationEntity sync) {
        // A null synchronization returns false; otherwise table, view and archive synchronizations
        // qualify.
        return sync != null && (sync.isTableType() || sync.isViewType() || sync.isArchive());
    }
}
