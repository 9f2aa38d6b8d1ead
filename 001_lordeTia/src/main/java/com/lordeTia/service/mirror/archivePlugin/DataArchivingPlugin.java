/*
 * Describes the data archiving plugin: whether it is switched on locally and in ServiceNow, which
 * tables count as archive tables, and the column and log table names used for replication. It also
 * reports which tables under a given table have archive counterparts, and which of two algorithms
 * applies.
 */
package com.lordeTia.service.mirror.archivePlugin;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.ws.SncService;

public interface DataArchivingPlugin {

    boolean isEnabledInLordeTia();

    boolean isEnabled(SnowEntityDefinitionType type, Option option);

    void setEnabled(boolean enabled);

    boolean isEnabledInServiceNow(SncService sncService);

    boolean isEnabledInServiceNowNoCache(SncService sncService);

    boolean isArchiveTable(String tableName);

    String getReplicationColumnName();

    String getArchiveLogTableName();

    String getSysIdOfArchivedRecordColumnName();

    boolean isTableOrItsChildrenArchived(String tableName, SncService sncService);

    ImmutableList<String> tablesHavingArTable(String tableName, SncService sncService);

    Algorithm algorithm();

    enum Algorithm {
        SYS_ARCHIVE_LOG,
        AR
    }

}
