/*
 * Answers data archiving questions from Spring properties and live ServiceNow lookups. A local
 * flag, settable at runtime, combines with a per-table Option to decide whether archiving applies.
 * Availability in ServiceNow is probed by reading a single archive log record, with one cached and
 * one uncached entry point over the same probe. Archive tables are found by adding the configured
 * prefix to each dependency name of a table and checking it against the instance's full table
 * list.
 */
package com.lordeTia.service.mirror.archivePlugin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.SysColumn;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class DataArchivingPluginImpl implements DataArchivingPlugin {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Maps logical object names to web service names; the "archiveLog" entry names the archive log
     * table.
     */
    @Resource
    protected Map<String, String> snowWSObjectsNames;

    @Value("${lordeTia.replication.dataArchiving.enabled}")
    private boolean enabled;

    @Value("${lordeTia.replication.dataArchiving.archiveTablePrefix}")
    private String archiveTablePrefix;

    @Value("${lordeTia.replication.dataArchiving.archiveTableReplicationColumn}")
    private String archiveTableReplicationColumn;

    @Value("${lordeTia.replication.dataArchiving.archiveTableLogTable.sysIdOfArchivedRecordColumn}")
    private String sysIdOfArchivedRecordColumn;

    private Algorithm algorithm;

    /**
     * The property is upper-cased before valueOf, so "ar" becomes AR; a name matching neither
     * constant throws IllegalArgumentException.
     */
    @Value("${lordeTia.replication.dataArchiving.algorithm}")
    public void setAlgorithm(String algorithm) {
        this.algorithm = Algorithm.valueOf(algorithm.toUpperCase());
    }


    @Override
    public boolean isEnabledInLordeTia() {
        return enabled;
    }

    @Override
    public boolean isEnabled(SnowEntityDefinitionType type, Option option) {
        // Only TABLE and BACKUP types qualify. SYSTEM defers to the local flag and ENABLED applies
        // regardless of it; any other option gives false. For example, TABLE with SYSTEM while the
        // flag is false gives false, and TABLE with ENABLED gives true.
        boolean isSupportedType = type == SnowEntityDefinitionType.TABLE || type == SnowEntityDefinitionType.BACKUP;
        return isSupportedType && ((option == Option.SYSTEM && enabled) || option == Option.ENABLED);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Changes the flag that both isEnabledInLordeTia and the SYSTEM case of isEnabled read.
        this.enabled = enabled;
    }


    @Override
    @Cacheable("dataArchivingPluginAvailabilityCache")
    public boolean isEnabledInServiceNow(SncService sncService) {
        return isEnabledInServiceNowInternal(sncService);
    }

    @Override
    public boolean isEnabledInServiceNowNoCache(SncService sncService) {
        return isEnabledInServiceNowInternal(sncService);
    }

    private boolean isEnabledInServiceNowInternal(SncService sncService) {
        // fetching a single record of the archive log table is enough to see if the plugin is enabled
        try {
            String tableName = snowWSObjectsNames.get("archiveLog");
            String orderByCsv = String.join(",", SysColumnsList.getDefaultSysIdColumns().stream().map(SysColumn::getName).toList());
            // Produces an encoded query of ORDERBY followed by the default sys id column names
            // joined with commas.
            SncEncodedQuery query = new SncEncodedQuery("ORDERBY" + orderByCsv);
            MirrorColumns mirrorColumns = MirrorColumns.of(MirrorColumn.getIdColumnDefinition());
            // Only sys_id is requested and the remaining archive log columns are excluded, keeping
            // the single-record response small.
            ImmutableList<String> includedColumns = ImmutableList.of("sys_id");
            ImmutableList<String> excludedColumns = SncColumns.SYS_ARCHIVE_LOG_ALL_BUT_SYS_ID;
            // A limit of 1 fetches at most one record; the returned records are not used, only
            // whether the call throws.
            SncService.GetRecords getRecordRequest = SncService.GetRecords.rawRecords(tableName, query, 1, includedColumns, excludedColumns);
            sncService.getRecords(getRecordRequest, mirrorColumns);
        } catch (Exception e) {
            // Only an exception whose root cause message contains "Web service not found" yields
            // false. Any other exception falls through to the true result below.
            if (ExceptionUtils.getRootCauseMessage(e).contains("Web service not found")) {
                logger.info("Archive log table not found => Data Archiving plugin is not enabled in ServiceNow.");
                return false;
            }
        }
        logger.info("Data Archiving plugin is enabled in both LordeTia and ServiceNow.");
        return true;
    }

    @Override
    public boolean isArchiveTable(String tableName) {
        // A null name is never an archive table; otherwise the configured prefix decides.
        return tableName != null && tableName.startsWith(archiveTablePrefix);
    }

    @Override
    public String getReplicationColumnName() {
        return archiveTableReplicationColumn;
    }

    @Override
    public String getArchiveLogTableName() {
        return snowWSObjectsNames.get("archiveLog");
    }

    @Override
    public String getSysIdOfArchivedRecordColumnName() {
        return sysIdOfArchivedRecordColumn;
    }

    @Override
    public boolean isTableOrItsChildrenArchived(String tableName, SncService sncService) {
        // Two remote calls per invocation: one for the dependency names of tableName and one for
        // every table name in the instance.
        List<String> tableAndItChildren = sncService.getDeleteDependencies(tableName);
        ImmutableSet<String> allTableNames = sncService.findTableNames().getNamesAsSet();
        for (String tableAndItChild : tableAndItChildren) {
            // With a prefix of ar_, a dependency named incident matches when ar_incident exists.
            // The first match returns true.
            if (allTableNames.contains(archiveTablePrefix + tableAndItChild)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ImmutableList<String> tablesHavingArTable(String tableName, SncService sncService) {
        ImmutableList.Builder<String> arTables = ImmutableList.builder();
        List<String> tableAndItChildren = sncService.getDeleteDependencies(tableName);
        ImmutableSet<String> allTableNames = sncService.findTableNames().getNamesAsSet();
        for (String tableAndItChild : tableAndItChildren) {
            // Unlike isTableOrItsChildrenArchived, every dependency is checked, and the unprefixed
            // names are collected in dependency order.
            String arTableName = archiveTablePrefix + tableAndItChild;
            if (allTableNames.contains(arTableName)) {
                arTables.add(tableAndItChild);
            }
        }
        return arTables.build();
    }

    @Override
    public Algorithm algorithm() {
        return algorithm;
    }

}
