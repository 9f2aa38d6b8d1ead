/*
 * Holds the indexes added to and removed from one table and reports whether either side is
 * non-empty. It merges with another instance into a new one and renders both sides as log lines.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.util.StringUtilsExtension;

import java.util.LinkedList;
import java.util.List;

public class IndexChanges {

    private final Indexes added;
    private final Indexes removed;

    /**
     * Starts with two empty Indexes; IndexChangesPerTable.get returns this form for a table with
     * no recorded changes.
     */
    public IndexChanges() {
        this.added = new Indexes();
        this.removed = new Indexes();
    }

    public IndexChanges(Indexes added, Indexes removed) {
        this.added = added;
        this.removed = removed;
    }


    public boolean changeOccurred() {
        return !added.isEmpty() || !removed.isEmpty();
    }


    /**
     * Counts added plus removed, treating a null side as zero; for example, 2 added and 1 removed
     * give 3.
     */
    public int size() {
        int size = 0;

        if (added != null) {
            size += added.size();
        }

        if (removed != null) {
            size += removed.size();
        }

        return size;
    }

    public Indexes getAdded() {
        return added;
    }

    public Indexes getRemoved() {
        return removed;
    }

    public List<String> getLogMessages() {
        return getLogMessages(false);
    }

    public List<String> getLogMessagesChangesOnly() {
        return getLogMessages(true);
    }

    /**
     * With onlyChanges false both headers are always written; with true a side appears only if it
     * is non-empty, so 2 added and none removed yields "New indexes: 2" followed by the two index
     * strings.
     */
    private List<String> getLogMessages(boolean onlyChanges) {
        LinkedList<String> messages = new LinkedList<>();

        if (!onlyChanges || (onlyChanges && !added.isEmpty())) {
            messages.add("New indexes: " + added.size());
            messages.addAll(added.getToStrings());
        }
        if (!onlyChanges || (onlyChanges && !removed.isEmpty())) {
            messages.add("Removed indexes: " + removed.size());
            messages.addAll(removed.getToStrings());
        }

        return messages;
    }



    /**
     * Copies both sides into new Indexes before adding the argument's entries, so neither input is
     * altered; a null argument yields a copy of this instance.
     */
    public IndexChanges merge(IndexChanges indexChangesToMerge) {
        Indexes mergedToAdd = new Indexes();
        mergedToAdd.addAll(this.added);

        Indexes mergedToRemove = new Indexes();
        mergedToRemove.addAll(this.removed);

        if(indexChangesToMerge != null) {
            mergedToAdd.addAll(indexChangesToMerge.getAdded());
            mergedToRemove.addAll(indexChangesToMerge.getRemoved());
        }

        return new IndexChanges(mergedToAdd, mergedToRemove);
    }


    @Override
    public String toString() {
        return StringUtilsExtension.join(getLogMessages(), ", ");
    }
}
