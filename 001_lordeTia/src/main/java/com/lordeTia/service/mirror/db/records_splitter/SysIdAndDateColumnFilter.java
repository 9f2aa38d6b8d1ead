/*
 * Finds rows that are already mirrored but whose incoming copy carries a different replication
 * date, and returns the incoming copies. A stored row with no incoming counterpart is skipped. A
 * null date on either side always counts as out of date; otherwise the two dates must compare
 * equal to count as current. The list overload only re-keys its input by sysId and delegates to
 * the map overload.
 */
package com.lordeTia.service.mirror.db.records_splitter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lordeTia.dao.dto.SysIdAndDateColumn;

import java.util.Collection;
import java.util.Comparator;

public class SysIdAndDateColumnFilter {

    /**
     * Orders by date with nulls first, but nulls are handled before it is used, so only non-null
     * dates reach it.
     */
    private static final Comparator<SysIdAndDateColumn> COMPARATOR =
            Comparator.comparing(SysIdAndDateColumn::dateColumn, Comparator.nullsFirst(Comparator.naturalOrder()));

    public ImmutableList<SysIdAndDateColumn> findNotUpToDateMirrored(Collection<SysIdAndDateColumn> mirrored, ImmutableList<SysIdAndDateColumn> toMirror) {
        // A null list yields an empty result instead of failing.
        if (toMirror == null) return ImmutableList.of();
        // toImmutableMap throws if two list entries share a sysId.
        ImmutableMap<String, SysIdAndDateColumn> toMirrorMap = toMirror.stream()
                .collect(ImmutableMap.toImmutableMap(SysIdAndDateColumn::sysId, it -> it));

        return findNotUpToDateMirrored(mirrored, toMirrorMap);
    }

    public ImmutableList<SysIdAndDateColumn> findNotUpToDateMirrored(Collection<SysIdAndDateColumn> mirrored, ImmutableMap<String, SysIdAndDateColumn> toMirror) {
        // Either input being null means nothing can be compared, so the result is empty.
        if (mirrored == null || toMirror == null) return ImmutableList.of();
        final ImmutableList.Builder<SysIdAndDateColumn> notUpToDateItems = ImmutableList.builder();
        for (SysIdAndDateColumn mirroredItem : mirrored) {
            // the mirrored record is not among the records to be mirrored
            SysIdAndDateColumn toMirrorItem = toMirror.get(mirroredItem.sysId());
            if (toMirrorItem == null) {
                continue;
            }

            if (mirroredItem.dateColumn() == null || toMirrorItem.dateColumn() == null) {
                notUpToDateItems.add(toMirrorItem);
            } else if (COMPARATOR.compare(mirroredItem, toMirrorItem) != 0) {
                notUpToDateItems.add(toMirrorItem);
            }
        }

        return notUpToDateItems.build();
    }
}
