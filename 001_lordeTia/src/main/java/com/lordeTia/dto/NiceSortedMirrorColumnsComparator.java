/*
 * Orders mirror columns for display. The priority columns sys_id, sys_created_on and
 * sys_updated_on come first, in that order, each optionally under the configured prefixes. Next, a
 * dv_ column is placed right after the column whose name it shares. Then non-audit columns precede
 * audit columns, and finally names decide. compare reaches a later rule only when the earlier ones
 * give no answer.
 */
package com.lordeTia.dto;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

public class NiceSortedMirrorColumnsComparator implements Comparator<MirrorColumn> {

    /**
     * Shared instance with no prefixes, so the priority names are matched unprefixed.
     */
    public static final NiceSortedMirrorColumnsComparator INSTANCE = new NiceSortedMirrorColumnsComparator();

    private final ImmutableList<String> prefixes;
    private static final ImmutableList<String> priorityColumns = ImmutableList.of("sys_id", "sys_created_on", "sys_updated_on");

    public NiceSortedMirrorColumnsComparator() {
        this(ImmutableList.of());
    }

    public NiceSortedMirrorColumnsComparator(ImmutableList<String> prefixes) {
        // A single null or empty prefix is treated as no prefix at all; otherwise the prefixes are
        // kept in sorted order.
        if (prefixes.size() == 1 && (prefixes.getFirst() == null || "".equals(prefixes.getFirst()))) {
            this.prefixes = ImmutableList.of();
        } else {
            this.prefixes = prefixes.stream().sorted().collect(ImmutableList.toImmutableList());
        }

    }

    @Override
    public int compare(MirrorColumn column1, MirrorColumn column2) {
        Integer result;
        // For example sys_updated_on against sys_id returns 1, since sys_id is checked first and
        // matches the second column.
        result = priorityComparison(prefixColumns(priorityColumns), column1.getName(), column2.getName());
        if (result != null) return result;

        List<String> dvPrefixes = ImmutableList.of("dv_");
        for (String dvPrefix : dvPrefixes) {
            // The dv_ rule applies only when the other column is non-audit; comparing the name
            // without dv_ means dv_state against state returns 1, and dv_state against number
            // compares state with number.
            if (column1.getName().startsWith(dvPrefix) && !column2.getName().startsWith(dvPrefix) && column2.getAuditColumn() == MirrorColumn.AuditColumn.NONE) {
                String nameWithoutDv = column1.getName().substring(dvPrefix.length());
                int comparison = ObjectUtils.compare(nameWithoutDv, column2.getName());
                if (comparison == 0) {
                    return 1;
                } else {
                    return comparison;
                }
            } else if (!column1.getName().startsWith(dvPrefix) && column2.getName().startsWith(dvPrefix) && column1.getAuditColumn() == MirrorColumn.AuditColumn.NONE) {
                String nameWithoutDv = column2.getName().substring(dvPrefix.length());
                int comparison = ObjectUtils.compare(column1.getName(), nameWithoutDv);
                if (comparison == 0) {
                    return -1;
                } else {
                    return comparison;
                }
            }
        }
        if (column1.getAuditColumn() != MirrorColumn.AuditColumn.NONE && column2.getAuditColumn() == MirrorColumn.AuditColumn.NONE) {
            return 1;
        }
        if (column1.getAuditColumn() == MirrorColumn.AuditColumn.NONE && column2.getAuditColumn() != MirrorColumn.AuditColumn.NONE) {
            return -1;
        }
        return ObjectUtils.compare(column1.getName(), column2.getName());
    }

    private Integer priorityComparison(List<String> columnNames, String col1, String col2) {
        // Tries the names in list order and returns the first non-null answer, or null when
        // neither column is a priority column.
        return columnNames.stream()
                .map(it -> priorityComparison(it, col1, col2))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private Integer priorityComparison(String columnName, String col1, String col2) {
        if (columnName.equals(col1) && columnName.equals(col2)) {
            return 0;
        } else if (columnName.equals(col1)) {
            return -1;
        } else if (columnName.equals(col2)) {
            return 1;
        }
        return null;
    }


    private ImmutableList<String> prefixColumns(ImmutableList<String> list) {
        if (prefixes.isEmpty()) {
            return list;
        }
        // Items form the outer loop, so with prefixes a and b the order is a_sys_id, b_sys_id,
        // a_sys_created_on and so on; a null or empty prefix yields the bare name.
        ImmutableList.Builder<String> prefixed = ImmutableList.builderWithExpectedSize(prefixes.size() * list.size());
        for (String item : list) {
            for (String prefix : prefixes) {
                prefixed.add(prefix != null && !"".equals(prefix) ? prefix + "_" + item : item);
            }
        }
        return prefixed.build();
    }
}
