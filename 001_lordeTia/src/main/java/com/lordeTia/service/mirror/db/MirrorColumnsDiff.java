package com.lordeTia.service.mirror.db;

import com.lordeTia.dto.MirrorColumns;

import java.util.Objects;

/**
 * @param missingColumns The columns that are missing in the mirror db.
 * @param excessColumns  Columns that exists in the mirror db but does not exist in the snow system.
 */
public record MirrorColumnsDiff(
        MirrorColumns missingColumns,
        MirrorColumns excessColumns
) {
    /**
     * Null arguments are replaced with empty column sets, so both fields are never null.
     */
    public MirrorColumnsDiff(MirrorColumns missingColumns, MirrorColumns excessColumns) {
        this.missingColumns = Objects.requireNonNullElseGet(missingColumns, MirrorColumns::new);
        this.excessColumns = Objects.requireNonNullElseGet(excessColumns, MirrorColumns::new);
    }

    public MirrorColumnsDiff() {
        this(new MirrorColumns(), new MirrorColumns());
    }

    /**
     * For example, 2 missing and 1 excess column give 3; zero means the schemas match.
     */
    public int diffCount() {
        return missingColumns.size() + excessColumns.size();
    }
}
