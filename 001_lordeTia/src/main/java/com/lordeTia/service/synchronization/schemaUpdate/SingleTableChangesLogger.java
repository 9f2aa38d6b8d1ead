/*
 * Turns a SingleTableChanges into ordered log lines: added, updated and removed columns, then one
 * line per sys_id reassignment. The two public methods differ only in the onlyChanges flag, which
 * suppresses the 'Not found' lines for empty categories. Reassignments produce no line when there
 * are none, in either mode.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.util.collections.LinkedListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SingleTableChangesLogger
{
    public StringList getLogMessages(SingleTableChanges singleTableChanges) {
        return getLogMessages(singleTableChanges, false);
    }

    public StringList getLogMessagesForChangesOnly(SingleTableChanges singleTableChanges) {
        return getLogMessages(singleTableChanges, true);
    }

    private StringList getLogMessages(SingleTableChanges singleTableChanges, boolean onlyChanges) {
        StringList messages = new LinkedListStringStringList();
        ChangedColumns columnsAdded = singleTableChanges.getColumnsAdded();
        Updates columnsUpdated = singleTableChanges.getColumnsUpdated();
        ChangedColumns columnsRemoved = singleTableChanges.getColumnsRemoved();

        if (!columnsAdded.isEmpty()) {
            messages.add("New columns: " + StringUtils.join(columnsAdded.getNames(), ", "));
        } else if (!onlyChanges) {
            messages.add("Not found any new columns.");
        }

        // The drop warning is checked only when there are updates to report.
        if (columnsUpdated.size() > 0) {
            messages.addAll(columnsUpdated.getLogMessages());
            getLogMessageNonUpdatableColumns(singleTableChanges, messages);
        } else if (!onlyChanges) {
            messages.add("Not found any updated columns.");
        }

        if (!columnsRemoved.isEmpty()) {
            messages.add("Deleted columns: " + StringUtils.join(columnsRemoved.getNames(), ", "));
        } else if (!onlyChanges) {
            messages.add("Not found any deleted columns.");
        }

        // Example: a reassignment named n with sys_ids A and B logs the line Column 'n': sys_id
        // reassigned A -> B.
        List<SysIdReassignment> reassigned = singleTableChanges.getColumnsSysIdReassigned();
        if (!reassigned.isEmpty()) {
            for (SysIdReassignment r : reassigned) {
                messages.add("Column '" + r.name() + "': sys_id reassigned "
                        + r.oldSysId() + " -> " + r.newSysId());
            }
        }

        return messages;
    }

    protected void getLogMessageNonUpdatableColumns(SingleTableChanges singleTableChanges,
                                                    StringList messages) {
        Updates columnsUpdated = singleTableChanges.getColumnsUpdated();
        ChangedColumns columnUpdatesNotReflectedToMirrorDb = singleTableChanges.getColumnUpdatesNotReflectedToMirrorDb();
        // Not-reflected columns are removed first, and the new Updates recomputes its
        // non-droppable set from what is left. As a result, only changes applied to the mirror can
        // trigger the warning.
        Updates columnsUpdatedInMirrorDb = columnsUpdated.subtract(columnUpdatesNotReflectedToMirrorDb);
        if (!columnsUpdatedInMirrorDb.isUpdatableWithoutDropping()) {
            // The line lists the names of every remaining updated column, not only those that need
            // the drop.
            messages.add("Updates requiring to drop the mirror table and perform clean synchronization: "
                    + StringUtils.join(columnsUpdatedInMirrorDb.getNames(), ", "));
        }
    }
}
