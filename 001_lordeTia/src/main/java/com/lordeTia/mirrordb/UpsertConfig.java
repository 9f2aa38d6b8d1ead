/*
 * Immutable options for an upsert: truncation settings, update and update-value check flags,
 * whether inserts are allowed, and columns excluded from updates. The truncation-disabled
 * factories hand back one of four shared constants when value checking is off and build a new
 * instance only when it is on.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableList;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationInitializer;

import lombok.Getter;

public class UpsertConfig {
    /**
     * The four constants cover every (checkUpdates, insertsAllowed) pair, all with
     * checkUpdateValues false and no excluded columns; CHECK_UPDATED_ENABLED means checkUpdates is
     * true.
     */
    public static final UpsertConfig TRUNCATION_DISABLED_AND_CHECK_UPDATED_DISABLED_INSERTS_ALLOWED = truncationDisabledWithoutUpdateValueCheck(false, true);
    public static final UpsertConfig TRUNCATION_DISABLED_AND_CHECK_UPDATED_DISABLED_INSERTS_NOT_ALLOWED = truncationDisabledWithoutUpdateValueCheck(false, false);
    public static final UpsertConfig TRUNCATION_DISABLED_AND_CHECK_UPDATED_ENABLED_INSERTS_ALLOWED = truncationDisabledWithoutUpdateValueCheck(true, true);
    public static final UpsertConfig TRUNCATION_DISABLED_AND_CHECK_UPDATED_ENABLED_INSERTS_NOT_ALLOWED = truncationDisabledWithoutUpdateValueCheck(true, false);

    private static UpsertConfig truncationDisabledWithoutUpdateValueCheck(boolean checkUpdates, boolean insertsAllowed) {
        return new UpsertConfig(StringFieldsTruncationInitializer.DISABLED, checkUpdates, insertsAllowed, false, ImmutableList.of());
    }

    @Getter private final StringTruncationConfig stringTruncation;
    @Getter private final boolean checkUpdates;
    @Getter private final boolean checkUpdateValues;
    @Getter private final boolean insertsAllowed;
    @Getter private final ImmutableList<String> columnsNotToUpdate;

    /**
     * Defaults checkUpdateValues to false.
     */
    public UpsertConfig(StringTruncationConfig stringTruncation, boolean checkUpdates, boolean insertsAllowed, ImmutableList<String> columnsNotToUpdate) {
        this(stringTruncation, checkUpdates, insertsAllowed, false, columnsNotToUpdate);
    }

    /**
     * Note the argument order: insertsAllowed comes before checkUpdateValues, unlike the field
     * order.
     */
    public UpsertConfig(StringTruncationConfig stringTruncation, boolean checkUpdates, boolean insertsAllowed, boolean checkUpdateValues, ImmutableList<String> columnsNotToUpdate) {
        this.stringTruncation = stringTruncation;
        this.checkUpdates = checkUpdates;
        this.columnsNotToUpdate = columnsNotToUpdate;
        this.insertsAllowed = insertsAllowed;
        this.checkUpdateValues = checkUpdateValues;
    }

    public static UpsertConfig withTruncationDisabledAndCheckUpdates(boolean checkUpdates, boolean insertsAllowed, boolean checkUpdateValues) {
        // For example, (true, false, false) returns the shared
        // TRUNCATION_DISABLED_AND_CHECK_UPDATED_ENABLED_INSERTS_NOT_ALLOWED, while (true, false,
        // true) builds a fresh config with truncation disabled.
        if (!checkUpdateValues) {
            return withTruncationDisabledAndCheckUpdates(checkUpdates, insertsAllowed);
        } else {
            return new UpsertConfig(StringFieldsTruncationInitializer.DISABLED, checkUpdates, insertsAllowed, true, ImmutableList.of());
        }
    }

    public static UpsertConfig withTruncationDisabledAndCheckUpdates(boolean checkUpdates, boolean insertsAllowed) {
        // Picks the constant matching both flags, so equal inputs always return the same instance.
        if (!insertsAllowed) {
            return checkUpdates ? TRUNCATION_DISABLED_AND_CHECK_UPDATED_ENABLED_INSERTS_NOT_ALLOWED : TRUNCATION_DISABLED_AND_CHECK_UPDATED_DISABLED_INSERTS_NOT_ALLOWED;
        } else {
            return checkUpdates ? TRUNCATION_DISABLED_AND_CHECK_UPDATED_ENABLED_INSERTS_ALLOWED : TRUNCATION_DISABLED_AND_CHECK_UPDATED_DISABLED_INSERTS_ALLOWED;
        }
    }
}
