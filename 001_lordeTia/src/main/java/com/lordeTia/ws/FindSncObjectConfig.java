/*
 * Holds the options for one find-objects run: whether missing tables are skipped, whether tables
 * without a sys_id column are skipped, whether the column adjuster is used, which callback
 * receives events, and a growing set of table names known to lack sys_id. The three YES/NO enums
 * wrap booleans so constructor calls read by name. The two skip flags are unwrapped to booleans at
 * construction, while the adjuster is kept as an enum. Every constructor funnels into the
 * four-argument one, which fills in the defaults.
 */
package com.lordeTia.ws;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;

public class FindSncObjectConfig {

    /**
     * YES maps to true and NO to false through getValue, and the other two enums follow the same
     * shape.
     */
    public enum SkipNonExistingTables {
        YES(true),
        NO(false);

        private final boolean value;

        SkipNonExistingTables(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    public enum SkipTablesWithoutSysIdColumn {
        YES(true),
        NO(false);

        private final boolean value;

        SkipTablesWithoutSysIdColumn(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    public enum UseColumnAdjuster {
        YES(true),
        NO(false);

        private final boolean value;

        UseColumnAdjuster(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    private final boolean skipNotExistingTables;
    private final boolean skipTablesWithoutSysIdColumn;
    /**
     * Starts empty so the getter never returns null, and it is the only field that can change
     * after construction.
     */
    private ImmutableSet<String> tablesWithoutSysIdColumn = ImmutableSet.of();

    private final FindSncObjectCallback callback;

    private final UseColumnAdjuster useColumnAdjuster;

    /**
     * Goes through the three-argument constructor, so the adjuster ends up YES and the callback is
     * a fresh default.
     */
    public FindSncObjectConfig() {
        this(SkipNonExistingTables.NO, SkipTablesWithoutSysIdColumn.NO, new FindSncObjectCallback());
    }

    public FindSncObjectConfig(SkipNonExistingTables skipNotExistingTables) {
        this(skipNotExistingTables, SkipTablesWithoutSysIdColumn.NO, UseColumnAdjuster.YES, null);
    }

    public FindSncObjectConfig(SkipNonExistingTables skipNotExistingTables, SkipTablesWithoutSysIdColumn skipTablesWithoutSysIdColumn, FindSncObjectCallback callback) {
        this(skipNotExistingTables, skipTablesWithoutSysIdColumn, UseColumnAdjuster.YES, callback);
    }

    public FindSncObjectConfig(SkipNonExistingTables skipNotExistingTables,
                               SkipTablesWithoutSysIdColumn skipTablesWithoutSysIdColumn,
                               UseColumnAdjuster useColumnAdjuster,
                               FindSncObjectCallback callback) {
        // Both flag enums must be non-null, because getValue is called on them directly.
        this.skipNotExistingTables = skipNotExistingTables.getValue();
        this.skipTablesWithoutSysIdColumn = skipTablesWithoutSysIdColumn.getValue();
        this.useColumnAdjuster = Objects.requireNonNullElse(useColumnAdjuster, UseColumnAdjuster.YES);

        // A null callback gets a new default instance, so getCallback never returns null.
        if (callback == null) {
            this.callback = new FindSncObjectCallback();
        } else {
            this.callback = callback;
        }
    }

    public boolean isSkipNotExistingTables() {
        return skipNotExistingTables;
    }

    public FindSncObjectCallback getCallback() {
        return callback;
    }

    public boolean isSkipTablesWithoutSysIdColumn() {
        return skipTablesWithoutSysIdColumn;
    }

    public void setTablesWithoutSysIdColumn(List<String> tablesWithoutSysIdColumn) {
        // Null or empty input leaves the current set untouched.
        if (tablesWithoutSysIdColumn == null || tablesWithoutSysIdColumn.isEmpty())
            return;

        // Merges rather than replaces: existing names come first, new ones follow in order, and
        // duplicates collapse; for example, a set holding A merged with [B, A] gives A, B.
        this.tablesWithoutSysIdColumn = ImmutableSet
                .<String>builderWithExpectedSize(
                        this.tablesWithoutSysIdColumn.size() + tablesWithoutSysIdColumn.size())
                .addAll(this.tablesWithoutSysIdColumn)
                .addAll(tablesWithoutSysIdColumn)
                .build();
    }

    public ImmutableSet<String> getTablesWithoutSysIdColumn() {
        return tablesWithoutSysIdColumn;
    }

    public UseColumnAdjuster getUseColumnAdjuster() {
        return useColumnAdjuster;
    }
}
