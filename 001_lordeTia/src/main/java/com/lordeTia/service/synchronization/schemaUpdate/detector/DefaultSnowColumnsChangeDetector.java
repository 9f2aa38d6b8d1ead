/*
 * Compares the old and new column lists of one table by sys id to find added, removed, reassigned
 * and updated columns. Sys ids present only in the new list become additions, and those present
 * only in the old list become removals. Pairs found by SysIdReassignmentDetector are taken out of
 * both lists and recorded as reassignments, and each pair's property changes are checked with the
 * single-column detector. Those changes are merged with the updates from the multi-column detector
 * into one SingleTableChanges.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescriptions;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumn;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleColumnsUpdateDetector;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.schemaUpdate.SnowColumnsChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.SysIdReassignment;
import com.lordeTia.service.synchronization.schemaUpdate.SysIdReassignmentDetector;
import com.lordeTia.service.synchronization.schemaUpdate.UpdateDetector;
import com.lordeTia.service.synchronization.schemaUpdate.Updates;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSnowColumnsChangeDetector implements SnowColumnsChangeDetector {

    @Autowired
    private MultipleColumnsUpdateDetector updateDetector;
    @Autowired
    private UpdateDetector singleColumnUpdateDetector;

    @Override
    public SingleTableChanges getChanges(
            Long mirrorDbId,
            ReferenceFieldType referenceFieldType,
            SnowColumnEntityListWrapper columnsDB,
            TableColumnList columnsSN,
            ImmutableSet<String> tableNamesHierarchy
    ) {
        // Adapter overload that converts the stored wrapper and the incoming table column list
        // into entity lists, then runs the main comparison below.
        return getChanges(
                mirrorDbId,
                referenceFieldType,
                new SnowColumnEntityList(columnsDB),
                columnsSN.toSnowColumnEntities(),
                tableNamesHierarchy
        );
    }

    @Override
    public SingleTableChanges getChanges(
            Long mirrorDbId,
            ReferenceFieldType referenceFieldType,
            SnowColumnEntityList oldColumns,
            SnowColumnEntityList newColumns,
            ImmutableSet<String> tableNamesHierarchy
    ) {
        StringList oldColumnsSysIds = oldColumns.getSysIds();
        StringList newColumnsSysIds = newColumns.getSysIds();

        // For example, old sys ids {A, B} and new {B, C} give C to add and A to remove; B is left
        // for the update detectors.
        StringList sysIdsToAdd = newColumnsSysIds.subtract(oldColumnsSysIds);
        StringList sysIdsToRemove = oldColumnsSysIds.subtract(newColumnsSysIds);

        ChangedColumns columnsToAdd = new ChangedColumns();
        for (String sysId : sysIdsToAdd) {
            SnowColumnEntity snowColumnEntity = newColumns.findBySysId(sysId);
            // A sys id whose entity lookup returns null is skipped, so it appears in neither list.
            if (snowColumnEntity != null) {
                columnsToAdd.add(new ChangedColumn(snowColumnEntity.getName(), snowColumnEntity.getSysId()));
            }
        }

        ChangedColumns columnsToRemove = new ChangedColumns();
        for (String sysId : sysIdsToRemove) {
            SnowColumnEntity snowColumnEntity = oldColumns.findBySysId(sysId);
            if (snowColumnEntity != null) {
                columnsToRemove.add(new ChangedColumn(snowColumnEntity.getName(), snowColumnEntity.getSysId()));
            }
        }

        // The map goes from old sys id to new sys id for columns treated as the same column under
        // a new sys id.
        Map<String, String> oldToNew = SysIdReassignmentDetector.detectReassignments(oldColumns, newColumns);
        List<SysIdReassignment> reassignments = new ArrayList<>();
        Map<ChangedColumn, ChangeDescriptions> reassignedColumnsUpdates = new HashMap<>();

        for (Map.Entry<String, String> entry : oldToNew.entrySet()) {
            String oldSysId = entry.getKey();
            String newSysId = entry.getValue();
            SnowColumnEntity oldCol = oldColumns.findBySysId(oldSysId);

            // Removing the pair from both lists keeps a reassigned column from being dropped and
            // re-added. For example, if A was reassigned to C, neither A nor C stays in the
            // removal or addition lists.
            columnsToRemove.removeIf(c -> c.sysId().equals(oldSysId));
            columnsToAdd.removeIf(c -> c.sysId().equals(newSysId));

            // A reassignment is recorded only when the old column can be found, but the removal
            // and addition entries above are cleared either way.
            if (oldCol != null) {
                reassignments.add(new SysIdReassignment(oldCol.getName(), oldSysId, newSysId));

                SnowColumnEntity newCol = newColumns.findBySysId(newSysId);
                // The old column is compared with its new-sys-id counterpart, so property changes
                // that happened together with the reassignment are still caught.
                ChangeDescriptions descriptions = singleColumnUpdateDetector.getUpdates(
                        mirrorDbId,
                        referenceFieldType,
                        oldCol,
                        newCol,
                        tableNamesHierarchy
                );
                // Only reassigned columns with at least one change get an entry, keyed by the new
                // name and new sys id.
                if (!descriptions.isEmpty()) {
                    reassignedColumnsUpdates.put(
                            new ChangedColumn(newCol.getName(), newSysId),
                            descriptions
                    );
                }
            }
        }

        // Updates for columns whose sys id stayed the same come from the multi-column detector,
        // and the reassigned columns' updates are merged into them.
        Updates updates = updateDetector.getUpdates(
                mirrorDbId,
                referenceFieldType,
                oldColumns,
                newColumns,
                tableNamesHierarchy
        ).merge(
                new Updates(reassignedColumnsUpdates)
        );

        // The fourth slot is always an empty ChangedColumns in this detector.
        return new SingleTableChanges(columnsToAdd, updates, columnsToRemove, new ChangedColumns(), reassignments);
    }
}
