/*
 * Capabilities is an immutable record of the features a database dialect supports. The varargs
 * constructor fills it from enum markers that share the empty Capability interface. For each
 * field, the constructor looks for a marker of that field's enum type and falls back to a fixed
 * default if none is passed. Most markers collapse to booleans, but TimestampTreatment and
 * TableSizeLoading are kept as enums because they carry more than an on/off choice.
 */
package com.lordeTia.mirrordb.dialect;

public record Capabilities(
    IndexSupport indexSupport,
    boolean canAddColumnsAtOnce,
    boolean canDropColumnsAtOnce,
    boolean canSelectMaxLengthsOfColumns,
    TimestampTreatment timestampTreatment,
    /**
     * If true, the SQL {@code x IS DISTINCT FROM y} operator is supported.
     */
    boolean supportsDistinctFromOperator,
    boolean supportsNullSafeEqualsToOperator,
    /**
     * Before executing the MERGE statement,
     * deletes duplicate lines from the MERGE USING source table.
     */
    boolean deduplicateMergeSourceBeforeMerge,
    /**
     * Whether the database supports merging in SYS_ID ranges
     * (e.g. merge those records from source table that have sys_ids in range from 1000 to 2000).
     */
    boolean canMergeInSysIdRanges,
    TableSizeLoading tableSizeLoading,
    /**
     * If true, Iceberg tables are supported.
     */
    boolean supportsIcebergTables
) {

    /**
     * Dialects pass only the markers that differ from the defaults. For example, new
     * Capabilities(support, AddColumnsAtOnce.SUPPORTED) gives canAddColumnsAtOnce true, every
     * other boolean false, AS_TIMESTAMP and AT_ONCE. The deduplicate flag is true only for
     * BEFORE_MERGE.
     */
    public Capabilities(IndexSupport indexSupport, Capability... capabilities) {
        this(
            indexSupport,
            capability(capabilities, AddColumnsAtOnce.class, AddColumnsAtOnce.NOT_SUPPORTED) == AddColumnsAtOnce.SUPPORTED,
            capability(capabilities, DropColumnsAtOnce.class, DropColumnsAtOnce.NOT_SUPPORTED) == DropColumnsAtOnce.SUPPORTED,
            capability(capabilities, SelectMaxLengthsOfColumns.class, SelectMaxLengthsOfColumns.NOT_SUPPORTED) == SelectMaxLengthsOfColumns.SUPPORTED,
            capability(capabilities, TimestampTreatment.class, TimestampTreatment.AS_TIMESTAMP),
            capability(capabilities, DistinctFromOperator.class, DistinctFromOperator.NOT_SUPPORTED) == DistinctFromOperator.SUPPORTED,
            capability(capabilities, NullSafeEqualsToOperator.class, NullSafeEqualsToOperator.NOT_SUPPORTED) == NullSafeEqualsToOperator.SUPPORTED,
            capability(capabilities, MergeSourceDeduplication.class, MergeSourceDeduplication.IN_MERGE) == MergeSourceDeduplication.BEFORE_MERGE,
            capability(capabilities, MergeInSysIdRanges.class, MergeInSysIdRanges.NOT_SUPPORTED) == MergeInSysIdRanges.SUPPORTED,
            capability(capabilities, TableSizeLoading.class, TableSizeLoading.AT_ONCE),
            capability(capabilities, IcebergTables.class, IcebergTables.NOT_SUPPORTED) == IcebergTables.SUPPORTED
        );
    }

    /**
     * Scans the whole array with no early exit, so when a type is passed twice the last one wins:
     * passing SUPPORTED and then NOT_SUPPORTED yields NOT_SUPPORTED. An empty array, or one with
     * no marker of this type, returns defaultValue.
     */
    private static <T extends Capability> T capability(Capability[] capabilities, Class<T> type, T defaultValue) {
        T result = defaultValue;
        for (Capability capability : capabilities) {
            if (type.isInstance(capability)) {
                result = type.cast(capability);
            }
        }
        return result;
    }

    /**
     * Empty marker that lets the unrelated enums below travel through the single varargs parameter
     * of the constructor.
     */
    public interface Capability {

    }


    public enum TimestampTreatment implements Capability {
        AS_TIMESTAMP, AS_STRING
    }

    public enum AddColumnsAtOnce implements Capability {
        SUPPORTED, NOT_SUPPORTED
    }

    public enum DropColumnsAtOnce implements Capability {
        SUPPORTED, NOT_SUPPORTED
    }

    public enum SelectMaxLengthsOfColumns implements Capability {
        SUPPORTED, NOT_SUPPORTED
    }

    public enum DistinctFromOperator implements Capability {
        SUPPORTED, NOT_SUPPORTED
    }

    public enum NullSafeEqualsToOperator implements Capability {
        SUPPORTED, NOT_SUPPORTED
    }

    public enum MergeSourceDeduplication implements Capability {
        IN_MERGE, BEFORE_MERGE
    }

    public enum MergeInSysIdRanges implements Capability {
        SUPPORTED, NOT_SUPPORTED
    }

    /**
     * Three values, so the record stores this enum directly instead of reducing it to a boolean.
     */
    public enum TableSizeLoading implements Capability {
        AT_ONCE, ONE_BY_ONE, NOT_SUPPORTED
    }

    public enum IcebergTables implements Capability {
        SUPPORTED, NOT_SUPPORTED
    }

}
