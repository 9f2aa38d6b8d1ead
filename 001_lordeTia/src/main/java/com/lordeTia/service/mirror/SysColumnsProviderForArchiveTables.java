/*
 * Supplies sys columns for tables that the archiving plugin reports as archive tables. supports
 * accepts only a SysColumnsProviderSupportObject whose type is TABLE. @Order(0) gives this bean a
 * low order value among Spring-ordered candidates.
 */
package com.lordeTia.service.mirror;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class SysColumnsProviderForArchiveTables implements SysColumnsProvider {

    @Autowired
    private DataArchivingPlugin dataArchivingPlugin;

    @Override
    public SysColumnsList getSysColumns(SynchronizationEntity sync) {

        // Replicates on the sync's incremental column followed by sys_archive_restored. The
        // created and updated names are stored as null, so their getters report the defaults.
        // ImmutableList.of rejects null elements, so this path needs a non-null incremental
        // column.
        SysColumns sysColumns = new SysColumns(null, null, SysColumns.DEFAULT_SYS_ID_COLUMN_NAME, ImmutableList.of(sync.getIncrementalColumn(), SysColumns.DEFAULT_SYS_ARCHIVE_RESTORED_COLUMN_NAME));
        return SysColumnsList.from(sysColumns);
    }

    @Override
    public boolean supports(Object object) {
        if (object instanceof SysColumnsProviderSupportObject) {
            SysColumnsProviderSupportObject cast = (SysColumnsProviderSupportObject) object;
            return cast.getType() == SnowEntityDefinitionType.TABLE && dataArchivingPlugin.isArchiveTable(cast.getSncTableName());
        }

        return false;
    }
}
