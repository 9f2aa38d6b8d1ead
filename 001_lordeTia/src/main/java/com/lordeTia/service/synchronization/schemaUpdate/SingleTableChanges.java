/*
 * Collects the column-level schema differences found for one table: added, updated and removed
 * columns, updates left out of the mirror database, and sys_id reassignments. Callers build an
 * instance through the constructors or by merging two instances, and both merge methods return a
 * new object. changeOccurred and size summarise the instance. The shared SingleTableChangesLogger
 * turns it into log lines, which toString joins as CSV.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SingleTableChanges
{
    private final ChangedColumns columnsAdded;
    private final ChangedColumns columnsRemoved;
    private final Updates columnsUpdated;

    /**
     * Updated columns whose changes are not applied to the mirror database. changeOccurred and
     * size ignore this field, while the logger subtracts it before deciding whether a drop is
     * needed.
     */
    private final ChangedColumns columnUpdatesNotReflectedToMirrorDb;
    private final List<SysIdReassignment> columnsSysIdReassigned;

    /**
     * The logger has no fields, so a single instance serves every SingleTableChanges.
     */
    private final static SingleTableChangesLogger singleTableChangesLogger = new SingleTableChangesLogger();

    public SingleTableChanges(final List<ChangedColumn> columnsAdded,
                              final Updates columnsUpdated,
                              final List<ChangedColumn> columnsRemoved,
                              final ChangedColumns columnUpdatesNotReflectedToMirrorDb,
                              final List<SysIdReassignment> columnsSysIdReassigned) {
        // The column lists are wrapped in new ChangedColumns objects rather than stored as given.
        // The Updates argument, by contrast, is kept as the same instance.
        this.columnsAdded = new ChangedColumns(columnsAdded);
        this.columnsUpdated = columnsUpdated;
        this.columnsRemoved = new ChangedColumns(columnsRemoved);
        this.columnUpdatesNotReflectedToMirrorDb = new ChangedColumns(columnUpdatesNotReflectedToMirrorDb);
        // List.copyOf throws NullPointerException on a null list or a null element and yields an
        // unmodifiable list, so this field is never null.
        this.columnsSysIdReassigned = List.copyOf(columnsSysIdReassigned);
    }

    public SingleTableChanges(final List<ChangedColumn> columnsAdded,
                              final Updates columnsUpdated,
                              final List<ChangedColumn> columnsRemoved,
                              final ChangedColumns columnUpdatesNotReflectedToMirrorDb) {
        this(columnsAdded, columnsUpdated, columnsRemoved, columnUpdatesNotReflectedToMirrorDb,
                Collections.emptyList());
    }

    public SingleTableChanges(final List<ChangedColumn> columnsAdded,
                              final Updates columnsUpdated,
                              final List<ChangedColumn> columnsRemoved) {
        this(columnsAdded, columnsUpdated, columnsRemoved, new ChangedColumns(), Collections.emptyList());
    }

    /**
     * Empty instance: changeOccurred returns false and size returns 0.
     */
    public SingleTableChanges() {
        columnsAdded = new ChangedColumns();
        columnsUpdated = new Updates();
        columnsRemoved = new ChangedColumns();
        columnUpdatesNotReflectedToMirrorDb = new ChangedColumns();
        columnsSysIdReassigned = Collections.emptyList();
    }

    /**
     * Not-reflected columns are left out, so an instance that holds only those reports no change.
     */
    public boolean changeOccurred() {
        return !columnsAdded.isEmpty() || columnsUpdated.size() > 0 || !columnsRemoved.isEmpty()
                || !columnsSysIdReassigned.isEmpty();
    }

    /**
     * Example: 2 added, 1 updated, 0 removed and 1 reassignment give 4.
     */
    public int size() {
        return columnsAdded.size() + columnsUpdated.size() + columnsRemoved.size()
                + columnsSysIdReassigned.size();
    }

    /**
     * Each call builds a new ChangedColumns, and the merge methods call addAll on that returned
     * object rather than on the field.
     */
    public ChangedColumns getColumnsAdded() {
        return new ChangedColumns(columnsAdded);
    }

    public ChangedColumns getColumnsRemoved() {
        return new ChangedColumns(columnsRemoved);
    }

    /**
     * Unlike the other getters, this returns the held Updates instance itself.
     */
    public Updates getColumnsUpdated() {
        return columnsUpdated;
    }

    public ChangedColumns getColumnUpdatesNotReflectedToMirrorDb() {
        return new ChangedColumns(columnUpdatesNotReflectedToMirrorDb);
    }

    public List<SysIdReassignment> getColumnsSysIdReassigned() {
        return Collections.unmodifiableList(columnsSysIdReassigned);
    }

    public StringList getLogMessages() {
        return singleTableChangesLogger.getLogMessages(this);
    }

    public StringList getLogMessagesForChangesOnly() {
        return singleTableChangesLogger.getLogMessagesForChangesOnly(this);
    }

    @Override
    public String toString() {
        return this.getLogMessages().toCsv();
    }

    // Added and removed columns are concatenated without removing duplicates
    public SingleTableChanges mergeChanges(SingleTableChanges singleTableChanges) {

        // Example: added columns [a, b] here and [b, c] in the argument give [a, b, b, c], whereas
        // mergeAndOverwriteChanges would give [a, b, c].
        List<ChangedColumn> mergedColumnsAdded = this.getColumnsAdded();
        mergedColumnsAdded.addAll(singleTableChanges.getColumnsAdded());

        List<ChangedColumn> mergedColumnsRemoved = this.getColumnsRemoved();
        mergedColumnsRemoved.addAll(singleTableChanges.getColumnsRemoved());

        // Updates are merged per column, so the descriptions for a column present in both
        // instances end up under one key.
        Updates mergedUpdates = this.columnsUpdated.merge(singleTableChanges.getColumnsUpdated());
        // Not-reflected columns of both instances are carried into the result, this instance's first.
        ChangedColumns notReflectedToMirrorDb = this.getColumnUpdatesNotReflectedToMirrorDb();
        notReflectedToMirrorDb.addAll(singleTableChanges.getColumnUpdatesNotReflectedToMirrorDb());
        // Both merge methods concatenate the reassignments from the two sides with no
        // de-duplication.
        List<SysIdReassignment> mergedReassigned = new ArrayList<>(this.columnsSysIdReassigned);
        mergedReassigned.addAll(singleTableChanges.getColumnsSysIdReassigned());

        return new SingleTableChanges(mergedColumnsAdded, mergedUpdates, mergedColumnsRemoved,
                notReflectedToMirrorDb, mergedReassigned);
    }

    // Added and removed columns are de-duplicated, keeping their first-seen order
    public SingleTableChanges mergeAndOverwriteChanges(SingleTableChanges singleTableChanges) {

        // LinkedHashSet drops entries that are equal under ChangedColumn equals and hashCode. For
        // example, [a, b] merged with [b, c] gives [a, b, c].
        Set<ChangedColumn> mergedColumnsAdded = new LinkedHashSet<>(this.getColumnsAdded());
        mergedColumnsAdded.addAll(singleTableChanges.getColumnsAdded());

        Set<ChangedColumn> mergedColumnsRemoved = new LinkedHashSet<>(this.getColumnsRemoved());
        mergedColumnsRemoved.addAll(singleTableChanges.getColumnsRemoved());

        Updates mergedUpdates = this.columnsUpdated.merge(singleTableChanges.getColumnsUpdated());
        ChangedColumns notReflectedToMirrorDb = this.getColumnUpdatesNotReflectedToMirrorDb();
        notReflectedToMirrorDb.addAll(singleTableChanges.getColumnUpdatesNotReflectedToMirrorDb());
        List<SysIdReassignment> mergedReassigned = new ArrayList<>(this.columnsSysIdReassigned);
        mergedReassigned.addAll(singleTableChanges.getColumnsSysIdReassigned());

        return new SingleTableChanges(new ArrayList<>(mergedColumnsAdded), mergedUpdates,
                new ArrayList<>(mergedColumnsRemoved), notReflectedToMirrorDb, mergedReassigned);
    }

    /**
     * The copy keeps only the added and removed columns. Updates, not-reflected columns and
     * reassignments are emptied, so its size counts added plus removed.
     */
    public SingleTableChanges getCopyWithoutUpdatedColumns() {
        return new SingleTableChanges(columnsAdded, new Updates(), columnsRemoved, new ChangedColumns(),
                Collections.emptyList());
    }
}
