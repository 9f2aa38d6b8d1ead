/*
 * Maps each updated column to the descriptions of its changes and, at construction, records which
 * columns have a change that cannot be applied without dropping the table. merge and both subtract
 * methods leave the receiver's map as it is: they build a new map and pass it to the constructor,
 * so the non-droppable set is always recomputed from the result. getLogMessages renders the map
 * for SingleTableChangesLogger.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Updates
{
    /**
     * The map passed to the constructor is stored as given, not copied.
     */
    private final Map<ChangedColumn, ChangeDescriptions> columnsUpdated;
    private final Set<ChangedColumn> notUpdatableWithoutDropping;

    public Updates(final Map<ChangedColumn, ChangeDescriptions> columnsUpdated) {
        this.columnsUpdated = columnsUpdated;
        notUpdatableWithoutDropping = new HashSet<>();

        // The set is filled only here, so changes made to the map's values after construction do
        // not update it.
        for (Map.Entry<ChangedColumn, ChangeDescriptions> entry : columnsUpdated.entrySet()) {
            if (!entry.getValue().isDoableWithoutDropping()) {
                notUpdatableWithoutDropping.add(entry.getKey());
            }
        }
    }

    public Updates() {
        this.columnsUpdated = new HashMap<>();
        this.notUpdatableWithoutDropping = new HashSet<>();
    }

    public int size() {
        return columnsUpdated.size();
    }

    public ChangedColumns getColumns() {
        return new ChangedColumns(columnsUpdated.keySet());
    }

    /**
     * The names are returned as a HashSet, so their order in log lines is unspecified.
     */
    public Set<String> getNames() {
        Set<String> names = new HashSet<>();
        for (ChangedColumn column : columnsUpdated.keySet()) {
            names.add(column.name());
        }
        return names;
    }

    public Set<String> getSysIds() {
        Set<String> names = new HashSet<>();
        for (ChangedColumn column : columnsUpdated.keySet()) {
            names.add(column.sysId());
        }
        return names;
    }

    /**
     * Returns the live entry set of the underlying map.
     */
    public Set<Map.Entry<ChangedColumn, ChangeDescriptions>> getChangeDescriptions() {
        return columnsUpdated.entrySet();
    }

    public ChangeDescriptions getChangeDescriptions(ChangedColumn changedColumn) {
        return columnsUpdated.get(changedColumn);
    }

    /**
     * True when no column has a change that needs a drop, so an empty Updates counts as updatable.
     */
    public boolean isUpdatableWithoutDropping() {
        return notUpdatableWithoutDropping == null || notUpdatableWithoutDropping.isEmpty();
    }

    public ChangedColumnsSet getNonUpdatableColumns() {
        return new ChangedColumnsSet(notUpdatableWithoutDropping);
    }

    public Updates merge(Updates updatesToMerge) {

        Map<ChangedColumn, ChangeDescriptions> newColumnsUpdated = new HashMap<>(this.columnsUpdated);

        for (Map.Entry<ChangedColumn, ChangeDescriptions> entry : updatesToMerge.getChangeDescriptions()) {
            // Example: this holds a:[d1] and the argument holds a:[d2] and b:[d3]. The result maps
            // a to [d1, d2] and b to [d3].
            if (!newColumnsUpdated.containsKey(entry.getKey())) {
                newColumnsUpdated.put(entry.getKey(), new ChangeDescriptions());
            }

            newColumnsUpdated.get(entry.getKey()).addAll(entry.getValue());
        }

        return new Updates(newColumnsUpdated);
    }

    /**
     * Remove updates for the ChangedColumn objects in the provided ChangedColumns.
     * Matching uses ChangedColumn equality; use {@link #subtractByColumnSysId(Set)} to match by sys_id only.
     *
     * @param toSubtract the existing ChangedColumns
     * @return updates with no update references to the provided ChangedColumns.
     */
    public Updates subtract(ChangedColumns toSubtract) {

        // The columns are copied into a HashSet so that each lookup in the loop is a hash check
        // rather than a list scan.
        Set<ChangedColumn> toSubtractSet = new HashSet<>(toSubtract);
        Map<ChangedColumn, ChangeDescriptions> subtractedColumnsUpdated = new HashMap<>();

        for (Map.Entry<ChangedColumn, ChangeDescriptions> entry : columnsUpdated.entrySet()) {
            if (toSubtractSet.contains(entry.getKey())) {
                continue;
            }

            subtractedColumnsUpdated.put(entry.getKey(), entry.getValue());
        }

        return new Updates(subtractedColumnsUpdated);
    }

    /**
     * Remove updates for the Column given sysId.
     *
     * @param sysIdsToSubtract All of the sysIds of the existing ChangedColumn
     * @return updates with no update references to the provided sysIds.
     */
    public Updates subtractByColumnSysId(Set<String> sysIdsToSubtract) {

        Map<ChangedColumn, ChangeDescriptions> subtractedColumnsUpdated = new HashMap<>();

        for (Map.Entry<ChangedColumn, ChangeDescriptions> entry : columnsUpdated.entrySet()) {
            // Unlike subtract, entries are matched on the sysId alone, so every column sharing a
            // listed sysId is left out together.
            if (sysIdsToSubtract.contains(entry.getKey().sysId())) {
                continue;
            }

            subtractedColumnsUpdated.put(entry.getKey(), entry.getValue());
        }

        return new Updates(subtractedColumnsUpdated);
    }


    public List<String> getLogMessages() {
        List<String> messages = new ArrayList<>();
        messages.add("Updated columns: " + StringUtils.join(getNames(), ", "));
        messages.add("Updates:");

        // Both the names and the entries come from hash-based collections, so the order of lines
        // may differ between runs.
        for (Map.Entry<ChangedColumn, ChangeDescriptions> entry : getChangeDescriptions()) {
            for (ChangeDescription changeDescription : entry.getValue()) {
                messages.add(" - " + entry.getKey().name() + ": " + changeDescription.getDescription());
            }
        }

        return messages;
    }
}
