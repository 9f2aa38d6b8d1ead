/*
 * Lists the reasons that allow a guarded, unsafe database operation to proceed, each with a
 * readable reason text. Tokens can travel as their constant names, which from turns back into
 * constants, and ALL lists every constant in declaration order.
 */
package com.lordeTia.mirrordb.guard;

import java.util.Arrays;
import java.util.List;

public enum SafeGuardToken {

    NON_ARCHIVE_SYNCHRONIZATION("Non-archive synchronization can call all database methods."),

    // sync to edit
    SYNCHRONIZATION_EDIT("Synchronization modified."),
    SYNCHRONIZATION_EDIT_MAPPINGS("Synchronization modified via edit mappings."),

    // sync to delete
    SYNCHRONIZATION_DELETE("Synchronization deleted."),

    // sync to perform action on
    SYNCHRONIZATION_ACTION_CLEAN_SYNC("Clean sync action executed."),
    SYNCHRONIZATION_ACTION_CLEAN_ARCHIVE("Clean archive action executed."),

    // insert default values into new table columns
    SYNCHRONIZATION_FILL_IN_DEFAULT_VALUE_TO_NEW_COLS("New value inserted into new columns."),

    TMP_TABLE_DELETE("Temporary table needs to be deleted."),

    INTERMEDIARY_FILE_DELETE("Intermediary files to be deleted."),

    DELETE_FAILED_INSERT_ATTACHMENTS("Delete attachments that were inserted to DB table but failed to persist " +
                                     "on file system."),

    ;

    private final String reason;

    SafeGuardToken(String reason) {
        this.reason = reason;
    }

    /**
     * An unmodifiable list of every constant in declaration order, built once when the enum is
     * initialized.
     */
    public static final List<SafeGuardToken> ALL = List.copyOf(Arrays.stream(SafeGuardToken.values()).toList());

    public String reason() {
        return reason;
    }

    public static SafeGuardToken from(String name) {
        // A null name maps to null, but an unknown non-null name makes valueOf throw
        // IllegalArgumentException; matching is exact and case-sensitive.
        if (name == null) {
            return null;
        }
        return SafeGuardToken.valueOf(name);
    }
}
