/*
 * Shortens string values in each row of a record list to the per-column limits from the upsert
 * config, changing the rows in place. It returns at once when truncation is disabled or no column
 * has a limit. Otherwise, for every row and every limited column, it applies the character limit,
 * then the byte limit, then the byte-pair limit. Each step reads the value again, so it sees what
 * the step before it may have shortened.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.StringTruncationConfig;
import com.lordeTia.mirrordb.TruncationStatus;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.util.StringUtilsExtension;

import java.nio.charset.StandardCharsets;

public class StringFieldsTruncationUpsertDataPreProcessor implements UpsertDataPreProcessor {
    @Override
    public void preProcess(UpsertConfig upsertConfig, RecordList data) {
        StringTruncationConfig truncationConfig =upsertConfig.getStringTruncation();

        // Both enabled statuses, full and hard-limited only, continue past this check.
        if (truncationConfig.isEnabled() == TruncationStatus.DISABLED) {
            return;
        }

        StringTruncationConfig.ColumnSizeLimits sizeLimits = truncationConfig.getColumnsWithTruncationEnabled();

        if (!sizeLimits.hasSizeLimitedColumns()) {
            return;
        }

        for (RecordRow row : data) {
            for (MirrorColumn mirrorColumn : data.getColumns()) {
                // Limits are keyed by original column name, the same key the initializer used to
                // build them.
                if (!sizeLimits.isLimited(mirrorColumn.getOriginalName())) {
                    continue;
                }

                // Each of the three checks skips a missing column, a raw value that is not a
                // String, and an empty string.
                sizeLimits.getMaxLengthInCharacters(mirrorColumn.getOriginalName()).ifPresent(maxCharLength -> {
                    if (!row.containsColumn(mirrorColumn.getOriginalName())
                            || !(row.getRawValue(mirrorColumn.getOriginalName()) instanceof String)
                            || row.getValueAsNonNullString(mirrorColumn.getOriginalName()).isEmpty()) {
                        return;
                    }

                    String value = row.getValueAsNonNullString(mirrorColumn.getOriginalName());

                    // Code points are counted, so a surrogate pair counts as one character: with a
                    // limit of 3, "ab😀c" has 4 code points and gets trimmed.
                    if (value.codePoints().count() > maxCharLength) {
                        row.setValue(mirrorColumn.getOriginalName(), StringUtilsExtension.trimCharacters(value, maxCharLength));
                    }
                });

                sizeLimits.getMaxLengthInBytes(mirrorColumn.getOriginalName()).ifPresent(maxByteLength -> {
                    if (!row.containsColumn(mirrorColumn.getOriginalName())
                            || !(row.getRawValue(mirrorColumn.getOriginalName()) instanceof String)
                            || row.getValueAsNonNullString(mirrorColumn.getOriginalName()).isEmpty()) {
                        return;
                    }

                    // Size is measured in UTF-8 bytes: "é" takes 2 bytes, so "aéé" is 5 bytes and
                    // goes over a limit of 3.
                    byte[] valueAsUtf8Bytes =  row.getValueAsNonNullString(mirrorColumn.getOriginalName()).getBytes(StandardCharsets.UTF_8);

                    if (valueAsUtf8Bytes.length > maxByteLength) {
                        row.setValue(mirrorColumn.getOriginalName(), StringUtilsExtension.trimBytes(
                                row.getValueAsNonNullString(mirrorColumn.getOriginalName()), maxByteLength, StandardCharsets.UTF_8));
                    }
                });

                sizeLimits.getMaxLengthInBytePairs(mirrorColumn.getOriginalName()).ifPresent(maxBytePairLength -> {
                    if (!row.containsColumn(mirrorColumn.getOriginalName())
                            || !(row.getRawValue(mirrorColumn.getOriginalName()) instanceof String)
                            || row.getValueAsNonNullString(mirrorColumn.getOriginalName()).isEmpty()) {
                        return;
                    }

                    String valueAsString =  row.getValueAsNonNullString(mirrorColumn.getOriginalName());

                    // String.length counts UTF-16 code units of two bytes each, so "😀" counts as 2
                    // against this limit.
                    if (valueAsString.length() > maxBytePairLength) {
                        row.setValue(mirrorColumn.getOriginalName(), StringUtilsExtension.trimBytePairs(
                                valueAsString, maxBytePairLength, StandardCharsets.UTF_8));
                    }
                });
            }
        }
    }
}
