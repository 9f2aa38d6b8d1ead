/*
 * Turns the configured truncation settings into per-column character, byte and byte-pair limits.
 * The constructor parses the config once into type sets and type-to-limit maps. enabled then walks
 * the columns and keeps those whose sanitized type is configured for truncation, keeping only
 * hard-limited columns if asked. It fills three maps keyed by original column name and wraps them
 * in a StringTruncationConfig whose status follows the hard-limited flag.
 */
package com.lordeTia.mirrordb.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.lordeTia.mirrordb.StringTruncationConfig;
import com.lordeTia.mirrordb.TruncationStatus;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.truncation.TruncationColumnNames;
import com.lordeTia.mirrordb.truncation.TypeSanitizer;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.NumberUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringFieldsTruncationInitializerImpl implements StringFieldsTruncationInitializer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * These entries go through TypeSanitizer, so they compare directly with the sanitized column
     * types in enabled. The two CSV sets below are only lowercased and trimmed.
     */
    private final Set<String> truncationTypes;
    private final Optional<Set<String>> truncationTypesWithLimitInBytes;
    private final Optional<Set<String>> truncationTypesWithLimitInBytePairs;
    private final Optional<Map<String, Integer>> byteLimit;
    private final Optional<Map<String, Integer>> typesBytePairLimitForColumnStore;
    private final TaskLogger taskLogger;

    public StringFieldsTruncationInitializerImpl(StringFieldsTruncationConfig cfg, TaskLogger taskLogger) {
        this.taskLogger = taskLogger;

        Set<String> cfgTruncationTypes = cfg.getTruncationTypes();
        this.truncationTypes = Sets.newHashSetWithExpectedSize(cfgTruncationTypes.size());
        for (String truncationType : cfgTruncationTypes) {
            truncationTypes.add(TypeSanitizer.sanitizeType(truncationType));
        }

        // Both pair maps hold type-to-number entries with lowercased keys; the second argument
        // only shows up in parsePairs' error log.
        this.byteLimit = Properties.parsePairs(cfg.getTypesByteLimit(), "TypesByteLimit");
        this.typesBytePairLimitForColumnStore = Properties.parsePairs(cfg.getTypesBytePairLimitForColumnStore(), "TypesByteLimit");
        this.truncationTypesWithLimitInBytes = parseCsvToSet(cfg.getTruncationTypesWithLimitInBytes());
        this.truncationTypesWithLimitInBytePairs = parseCsvToSet(cfg.getTruncationTypesWithLimitInBytePairs());
    }

    /**
     * Splits on commas, drops empty chunks, and lowercases and trims the rest. Null or empty input
     * gives an empty Optional, meaning the setting is absent, while "," gives a present but empty
     * set.
     */
    private Optional<Set<String>> parseCsvToSet(String pairs) {
        if (pairs == null || "".equals(pairs)) {
            return Optional.empty();
        }

        String[] chunks = pairs.split(",");
        Set<String> result = Sets.newHashSetWithExpectedSize(chunks.length);
        for (String chunk : chunks) {
            if (chunk == null || "".equals(chunk)) {
                continue;
            }
            result.add(chunk.toLowerCase().trim());
        }
        return Optional.of(result);
    }

    @Override
    public StringTruncationConfig enabled(ColumnsFromDb columnsFromDb, TruncationColumnNames truncationColumns,
                                          boolean truncateOnlyHardLimitedColumnsOfColumnStore) {
        // ImmutableMap.Builder.build throws on duplicate keys, so each original column name may be
        // put at most once per map.
        ImmutableMap.Builder<String, Integer> charLimits = ImmutableMap.builder();
        ImmutableMap.Builder<String, Integer> byteLimits = ImmutableMap.builder();
        ImmutableMap.Builder<String, Integer> bytePairLimits = ImmutableMap.builder();

        // Filled only in hard-limited mode, and used only for the summary log below.
        List<String> hardLimitedColumns = new LinkedList<>();
        for (ColumnFromDb columnFromDb : columnsFromDb) {
            String sanitizedDbType = TypeSanitizer.sanitizeType(columnFromDb);
            boolean dataTypeSuitableForTruncation = truncationTypes.contains(sanitizedDbType);

            taskLogger.logDebug("{} {} of a type suitable for truncation.", columnFromDb.getName(), dataTypeSuitableForTruncation ? "is" : "is not", this.getClass());

            if (!dataTypeSuitableForTruncation) {
                // the column's type is not configured for truncation
                continue;
            }

            String originalColumnName = truncationColumns.originalColumnName(columnFromDb);
            // In this mode a column stays only if its max length reaches the column-store
            // byte-pair limit or the byte limit for its type. Example: with a byte limit of 4000,
            // a column of max length 4000 stays and one of 3999 is skipped. A column with no max
            // length is never hard limited.
            if (truncateOnlyHardLimitedColumnsOfColumnStore) {
                boolean isHardLimited = false;

                if (typesBytePairLimitForColumnStore.isPresent() && columnFromDb.getType() != null
                        && typesBytePairLimitForColumnStore.get().containsKey(sanitizedDbType)) {
                    Integer hardLimit = typesBytePairLimitForColumnStore.get().get(sanitizedDbType);
                    isHardLimited = (columnFromDb.getMaxLength() != null && columnFromDb.getMaxLength() >= hardLimit);
                }

                if (byteLimit.isPresent() && byteLimit.get().containsKey(sanitizedDbType)) {
                    Integer hardLimit = byteLimit.get().get(sanitizedDbType);
                    isHardLimited = isHardLimited || (columnFromDb.getMaxLength() != null && columnFromDb.getMaxLength() >= hardLimit);
                }
                taskLogger.logDebug("{} {} hard limited.", columnFromDb.getName(), isHardLimited ? "is" : "is not", this.getClass());
                if (!isHardLimited) {
                    continue;
                }
                hardLimitedColumns.add(originalColumnName);
            }

            // Every kept column with a known max length gets it as a character limit.
            if (columnFromDb.getMaxLength() != null) {
                charLimits.put(originalColumnName, columnFromDb.getMaxLength());
            }

            // The byte limit merges the per-type total from typesByteLimit with the column's max
            // length, which counts only for types listed as limited in bytes.
            // NumberUtils.nullSafeMin combines the two, so a total of 4000 and a max length of 255
            // give 255.
            Integer totalByteLimit = null;

            if (byteLimit.isPresent() && byteLimit.get().containsKey(sanitizedDbType)) {
                totalByteLimit = byteLimit.get().get(sanitizedDbType);
            }
            Integer maxLengthByteLimit = null;
            if (truncationTypesWithLimitInBytes.isPresent() && truncationTypesWithLimitInBytes.get().contains(sanitizedDbType)) {
                maxLengthByteLimit = columnFromDb.getMaxLength();
            }
            // A column gets a byte limit only when at least one of the two bounds is known.
            if (totalByteLimit != null || maxLengthByteLimit != null) {
                byteLimits.put(originalColumnName, NumberUtils.nullSafeMin(totalByteLimit, maxLengthByteLimit));
            }
            // The byte-pair limit is the column's own max length, and it is set only for types in
            // the byte-pair list.
            truncationTypesWithLimitInBytePairs.ifPresent(truncationTypesWithLimitInBytePairs -> {
                if (truncationTypesWithLimitInBytePairs.contains(sanitizedDbType)
                        && columnFromDb.getMaxLength() != null) {
                    bytePairLimits.put(originalColumnName, columnFromDb.getMaxLength());
                }
            });
        }

        // The summary is logged only in hard-limited mode, and only when at least one column
        // qualified.
        if (truncateOnlyHardLimitedColumnsOfColumnStore && !hardLimitedColumns.isEmpty()) {
            taskLogger.log("Data truncation is enabled for columns where there is no bigger data-type available", this.getClass());
            taskLogger.log("The following columns may be truncated: {}", StringUtilsExtension.join(hardLimitedColumns, ", "), this.getClass());
        }

        // The flag alone picks the status; the limits are the same three maps in either case.
        return new StringTruncationConfig(
                truncateOnlyHardLimitedColumnsOfColumnStore ? TruncationStatus.ENABLED_ONLY_FOR_HARD_LIMITED_COLUMNS : TruncationStatus.ENABLED,
                new StringTruncationConfig.ColumnSizeLimits(
                        charLimits.build(),
                        byteLimits.build(),
                        bytePairLimits.build()
                )
        );
    }
}
