/*
 * Carries the rotation schedules that were added, updated and removed, and renders them for
 * logging with one labelled section per kind.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.util.StringUtilsExtension;

import java.util.List;

public class RotationChanges {

    private final List<RotationScheduleAdded> added;
    private final List<RotationScheduleUpdated> updated;
    private final List<RotationScheduleRemoved> removed;

    public RotationChanges(List<RotationScheduleAdded> added, List<RotationScheduleUpdated> updated, List<RotationScheduleRemoved> removed) {
        this.added = added;
        this.updated = updated;
        this.removed = removed;
    }

    public List<RotationScheduleAdded> getAdded() {
        return added;
    }

    public List<RotationScheduleUpdated> getUpdated() {
        return updated;
    }

    public List<RotationScheduleRemoved> getRemoved() {
        return removed;
    }

    public boolean hasChanged() {
        return !added.isEmpty() || !updated.isEmpty() || !removed.isEmpty();
    }

    /**
     * True only when something was added and nothing was updated or removed.
     */
    public boolean onlyNewColumnsChanged() {
        return (!added.isEmpty() && updated.isEmpty() && removed.isEmpty());
    }

    @Override
    public String toString() {
        // With all lists empty this gives "New tables: -", "Updated tables: -" and "Removed
        // tables: -" on three lines.
        StringBuilder sb = new StringBuilder();
        toString("New tables: ", sb, added);
        sb.append("\n");
        toString("Updated tables: ", sb, updated);
        sb.append("\n");
        toString("Removed tables: ", sb, removed);
        return sb.toString();
    }

    /**
     * Writes the label, then either a dash for an empty list or each change's toString joined by a
     * semicolon and a line break.
     */
    private void toString(String label, StringBuilder sb, List<?> changes) {
        sb.append(label);
        if (changes.isEmpty()) {
            sb.append("-");
        } else {
            sb.append(StringUtilsExtension.join(changes, ";\n"));
        }
    }

}
