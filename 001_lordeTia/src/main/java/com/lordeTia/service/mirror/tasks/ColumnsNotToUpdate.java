/*
 * Finds the stored columns of a synchronization's snow object that no longer exist in the incoming
 * source object, so that updates leave them alone. Deleted columns are found in one of two ways:
 * by asking the source object which stored sysIds are gone, or by removing every stored column
 * that still matches a current one. Each deleted column is reported as two names, its value column
 * and its display-value column.
 */
package com.lordeTia.service.mirror.tasks;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.TableColumnNameAndSysId;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ColumnsNotToUpdate {

    /**
     * Each deleted column adds two entries: its mapped name or plain name, then its mapped
     * display-value name or "dv_" plus its name. For example, an unmapped column "state" yields
     * "state" and "dv_state".
     */
    public ImmutableList<String> prepareColumnsNotToUpdate(final AbstractSncObject sncObject, final SynchronizationEntity sync){
        final ImmutableList<SnowColumnEntity> snowColumnsNotToUpdate = prepareSnowColumnsNotToUpdate(sncObject, sync);
        final ImmutableList.Builder<String> columnsNotToUpdate = ImmutableList.builder();

        for(final var snowColumnEntity : snowColumnsNotToUpdate){
            if(snowColumnEntity.getNameMappingAsString() != null){
                columnsNotToUpdate.add(snowColumnEntity.getNameMappingAsString());
            }else {
                columnsNotToUpdate.add(snowColumnEntity.getName());
            }
            if(snowColumnEntity.getNameMappingDisplayValueAsString() != null){
                columnsNotToUpdate.add(snowColumnEntity.getNameMappingDisplayValueAsString());
            }else {
                columnsNotToUpdate.add("dv_" + snowColumnEntity.getName());
            }
        }

        return columnsNotToUpdate.build();
    }

    /**
     * Unlike the method above, this ignores name mappings and always uses the stored name and
     * "dv_" plus that name. It uses the two-argument overload, so no reassigned sysIds are
     * excluded.
     */
    public ImmutableList<String> prepareOriginalNamesOfDeletedColumnsToKeep(final AbstractSncObject sncObject, final SynchronizationEntity sync) {
        final ImmutableList.Builder<String> names = ImmutableList.builder();
        for (final TableColumnNameAndSysId column : prepareTableColumnNameAndSysIdColumnsNotToUpdate(sncObject, sync)) {
            names.add(column.getName());
            names.add("dv_" + column.getName());
        }
        return names.build();
    }

    public ImmutableList<SnowColumnEntity> prepareSnowColumnsNotToUpdate(final AbstractSncObject sncObject, final SynchronizationEntity sync){
        final SnowColumnEntityList snowColumns = sync.getSnowObject().getAllColumns();
        // The source object decides which of the stored sysIds count as deleted, and the matching
        // stored entities are then looked up.
        final Set<String> sysIdsOfColumnsDeletedInServiceNow = sncObject.getSysIdsOfColumnsDeletedInServiceNow(snowColumns.getSysIdsAsSet());
        return ImmutableList.copyOf(snowColumns.findBySysIds(sysIdsOfColumnsDeletedInServiceNow));
    }




    public ImmutableList<TableColumnNameAndSysId> prepareTableColumnNameAndSysIdColumnsNotToUpdate(final AbstractSncObject sncObject, final SynchronizationEntity sync){
        return prepareTableColumnNameAndSysIdColumnsNotToUpdate(sncObject, sync, Set.of());
    }

    public ImmutableList<TableColumnNameAndSysId> prepareTableColumnNameAndSysIdColumnsNotToUpdate(
        final AbstractSncObject sncObject,
        final SynchronizationEntity sync,
        final Set<String> reassignedOldSysIds
    ){
        // The list starts with every stored column and is narrowed in place by removeIf, so the
        // returned list must be modifiable.
        final List<TableColumnNameAndSysId> deleted = sync.getSnowObject().getAllColumnsToNameAndSysIds();
        // Drops every stored column whose sysId is still present; null current columns are
        // skipped.
        sncObject.getAllColumns().forEach(column -> deleted.removeIf(item -> column != null && Objects.equals(item.getSysId(), column.getSysId())));
        // Columns whose old SysId was reassigned are not carried forward.
        if (!reassignedOldSysIds.isEmpty()) {
            deleted.removeIf(item -> reassignedOldSysIds.contains(item.getSysId()));
        }
        // A stored column also survives under a new sysId when a current column has the same name
        // and table prefix. For example, stored "state" with a different sysId but the same prefix
        // as a current "state" is removed here and not treated as deleted.
        sncObject.getAllColumns().forEach(column -> deleted.removeIf(item -> column != null 
            && Objects.equals(item.getName(), column.getColumnName())  
            && Objects.equals(item.getColumnIdentifier().getTablePrefix(), column.getColumnIdentifier().getTablePrefix())));
        return ImmutableList.copyOf(deleted);
    }
}
