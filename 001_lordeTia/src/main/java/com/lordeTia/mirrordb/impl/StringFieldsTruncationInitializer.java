/*
 * Contract for turning database column metadata into a per-column string truncation config.
 * DISABLED is a shared constant that pairs the disabled status with a ColumnSizeLimits built by
 * its no-argument constructor.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.mirrordb.StringTruncationConfig;
import com.lordeTia.mirrordb.TruncationStatus;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.truncation.TruncationColumnNames;

public interface StringFieldsTruncationInitializer {
    public static final StringTruncationConfig DISABLED =
            new StringTruncationConfig(TruncationStatus.DISABLED, new StringTruncationConfig.ColumnSizeLimits());

    StringTruncationConfig enabled(ColumnsFromDb columnsFromDb,
                                   TruncationColumnNames truncationColumns, boolean truncateOnlyHardLimitedColumnsOfColumnStore);
}
