/*
 * Holds the outcome of one comparison batch: the created, updated and removed rows, with a sysId
 * list derived from each, how many records were processed from each side, and the sysId where the
 * comparison stopped. of() derives the sysId lists and replaces a null cursor with an empty
 * string. emptyWithLastComparedSysId builds a result with no differences that keeps the previous
 * cursor.
 */
package com.lordeTia.streamingComparator;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.dto.SysIdAndDateColumn;

import java.util.List;
import java.util.Objects;

/**
 * The canonical constructor is not overridden, so values passed to it directly are stored as
 * given; only of() derives the sysId lists from the rows.
 */
public record ComparisonResult(ImmutableList<SysIdAndDateColumn> created,
                               ImmutableList<String> createdSysIds,
                               ImmutableList<SysIdAndDateColumn> updated,
                               ImmutableList<String> updatedSysIds,
                               ImmutableList<SysIdAndDateColumn> removed,
                               ImmutableList<String> removedSysIds,
                               int toMirrorProcessedCount,
                               int mirroredProcessedCount,
                               String lastComparedSysId) {

    public static ComparisonResult of(ImmutableList<SysIdAndDateColumn> created,
                                      ImmutableList<SysIdAndDateColumn> updated,
                                      ImmutableList<SysIdAndDateColumn> removed,
                                      int toMirrorProcessedCount,
                                      int mirroredProcessedCount,
                                      String lastProcessedId) {

        return new ComparisonResult(created,
                getListOfIds(created),
                updated,
                getListOfIds(updated),
                removed,
                getListOfIds(removed),
                toMirrorProcessedCount,
                mirroredProcessedCount,
                Objects.requireNonNullElse(lastProcessedId, ""));

    }

    public static ComparisonResult emptyWithLastComparedSysId(String lastComparedSysId)
    {
        // Both processed counts are zero and all lists are empty, so differencesCount() returns 0.
        return of(ImmutableList.of(),
                ImmutableList.of(),
                ImmutableList.of(),
                0,
                0,
                lastComparedSysId);
    }

    private static ImmutableList<String> getListOfIds(List<SysIdAndDateColumn> list) {
        // A null or empty list gives an empty list of ids rather than null.
        if (list == null || list.isEmpty()) {
            return ImmutableList.of();
        }
        else
        {
            ImmutableList.Builder<String> result = ImmutableList.builderWithExpectedSize(list.size());            for (SysIdAndDateColumn sysIdAndDateColumn : list)
            {
                // Rows with a null sysId are skipped, so three rows where one has no sysId yield
                // two ids.
                if (sysIdAndDateColumn.sysId() != null) result.add(sysIdAndDateColumn.sysId());
            }
            return result.build();
        }
    }

    public int differencesCount()
    {
        // Counts rows rather than ids; for example, 2 created, 1 updated and 0 removed give 3.
        return created.size() + updated.size() + removed.size();
    }

    @Override
    public String toString() {
        // The three sysId lists are left out, and removed is printed before updated.
        return "ComparisonResult{" +
                "created=" + created +
                ", removed=" + removed +
                ", updated=" + updated +
                ", toMirrorProcessedCount=" + toMirrorProcessedCount +
                ", mirroredProcessedCount=" + mirroredProcessedCount +
                ", lastComparedSysId=" + lastComparedSysId +
                '}';
    }
}
