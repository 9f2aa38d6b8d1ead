/*
 * On a JMX call, compares the tables configured for synchronization with freshly fetched remote
 * table metadata and writes a report to the log. The public operation wraps the work in a
 * background-user context and a transaction. The private method then loads configured syncs,
 * fetches remote table names and tables, and logs new tables, deleted tables, column changes for
 * already-synchronized tables (with system tables repeated separately), and tables lacking a
 * sys_id column. Tables listed by ExcludedTables are left out of the new, deleted and sys_id
 * sections. Nothing is returned; the log is the only output.
 */
package com.lordeTia.jmx.internal;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.schemaUpdate.detector.DefaultSnowColumnsChangeDetector;
import com.lordeTia.service.synchronization.settings.ExcludedTables;
import com.lordeTia.util.collections.LinkedStringSet;
import com.lordeTia.util.collections.StringSet;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;
import com.lordeTia.web.wizard.datatest.servicenow.Tables;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.FindSncObjectConfig;
import com.lordeTia.ws.SncService;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowUpgradeMXBeanImpl implements ServiceNowUpgradeMXBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SncService sncService;

    @Autowired
    private DefaultSnowColumnsChangeDetector changeDetector;

    @Autowired
    private SynchronizationService synchronizationService;

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Autowired
    private ExcludedTables excludedTables;

    @Autowired
    private ConfigService configService;

    @Override
    public void serviceNowUpgradeChangeDetector() {
        // Exceptions from the report are caught inside the transaction callback and logged at
        // info, so the JMX caller gets a normal return even when the report stops partway.
        new RunAsBackgroundUserCallback().run(() -> transactionalCallbackExecutor.runInTransaction(() -> {
            try {
                doServiceNowUpgradeChangeDetector();
            } catch (Exception e) {
                logger.info("Failure.", e);
            }
        }));
    }

    private void doServiceNowUpgradeChangeDetector() {
        logger.info("Loading all tables from configuration database.");
        // Syncs are loaded with details because later steps read each sync's stored object, its
        // latest columns, mirror database id and reference field type.
        List<SynchronizationEntity> syncs = synchronizationService.findAllWithDetails();
        Set<String> existingTablesSysIds = new HashSet<>(syncs.size());
        for (SynchronizationEntity sync : syncs) {
            String sysId = sync.getSnowObject().getSysId();
            existingTablesSysIds.add(sysId);
        }
        Set<String> excludedTables = this.excludedTables.asSet();
        logger.info("Loading all table names.");
        // Names are fetched first, then full table objects for those names; the config asks the
        // lookup to skip tables that do not exist or have no sys_id column.
        List<String> newTableNames = sncService.findTableNames().getNames();
        logger.info("Loading all tables.");
        TableList newTables = sncService.findTables(newTableNames, new FindSncObjectConfig(FindSncObjectConfig.SkipNonExistingTables.YES,
                FindSncObjectConfig.SkipTablesWithoutSysIdColumn.YES, new FindSncObjectCallback() {
        }));
        // Sorting by name fixes the order of the update and exclusion sections, since both loop
        // over newTables.
        newTables.sort(Comparator.comparing(AbstractSncObject::getName));
        Set<String> allNewTableSysIds = newTables.stream().map(AbstractSncObject::getSysId).collect(Collectors.toSet());
        // The two subtract calls split ids into those present only remotely, reported as new
        // tables, and those present only in configured syncs, reported as deleted tables; an id in
        // both appears in neither.
        StringSet createdTableSysIds = new LinkedStringSet(allNewTableSysIds).subtract(existingTablesSysIds);
        StringSet removedTableSysIds = new LinkedStringSet(existingTablesSysIds).subtract(allNewTableSysIds);
        logger.info("New tables...");
        List<String> createdTableNames = new ArrayList<>(createdTableSysIds.size());
        for (String sysId : createdTableSysIds) {
            // Each id is matched by a linear scan of newTables that skips null entries; excluded
            // names are dropped, so the count logged next covers only non-excluded tables.
            Optional<Table> table = newTables.stream().filter(it -> it != null && Objects.equals(it.getSysId(), sysId)).findFirst();
            table.ifPresent(value -> {
                if (!excludedTables.contains(value.getName())) {
                    createdTableNames.add(value.getName());
                }
            });
        }
        logger.info("New tables ({}):", createdTableNames.size());
        // Sorted because the id set yields names in no particular order; all three output formats
        // below use this sorted list.
        createdTableNames.sort(Comparator.naturalOrder());
        logger.info("New tables CSV: {}", String.join(",", createdTableNames));
        // Builds a browser script: a quoted array of the table names followed by code that
        // double-clicks each span inside .ms-elem-selectable whose text is in that array. For
        // names a and b the script starts with var tables = ['a','b'];
        logger.info("New tables JS: {}{}{}", "var tables = [", createdTableNames.stream().map(tableName -> "'" + tableName + "'").collect(Collectors.joining(",")), "]; $('.ms-elem-selectable').each (function(idx, el) { var span$ = $(el).find('span'); var tableName = span$.text(); if (tables.indexOf(tableName) > -1) { span$.dblclick(); } });");
        StringBuilder sbNewTables = new StringBuilder();
        createdTableNames.forEach(tableName -> {
            sbNewTables.append("* ").append(tableName).append("\n");
        });
        logger.info("New tables for documentation:\n{}", sbNewTables);
        logger.info("Deleted tables...");

        // Deleted names come from each configured sync's stored object, because these ids are not
        // in the fetched table list.
        List<String> removedTableNames = new ArrayList<>(removedTableSysIds.size());
        for (String sysId : removedTableSysIds) {
            Optional<SynchronizationEntity> sync = syncs.stream().filter(it -> it.getSnowObject().getSysId().equals(sysId)).findFirst();
            sync.ifPresent(it -> {
                if (!excludedTables.contains(it.getSnowObject().getName())) {
                    removedTableNames.add(it.getSnowObject().getName());
                }
            });
        }
        logger.info("Deleted tables ({}):", removedTableNames.size());
        removedTableNames.sort(Comparator.naturalOrder());
        StringBuilder sbDeletedTables = new StringBuilder();
        removedTableNames.forEach(tableName -> {
            sbDeletedTables.append("* ").append(tableName).append("\n");
        });
        logger.info(sbDeletedTables.toString());

        // System tables are the values of all config keys starting with serviceNow.table. plus
        // Tables.all(); this set is used only to copy their updates into a separate log entry.
        Set<String> systemTables = new HashSet<>(configService.loadKeyValueMapByPrefix("serviceNow.table.").values());
        systemTables.addAll(Tables.all());

        StringBuilder sbUpdates = new StringBuilder();
        StringBuilder singleUpdate = new StringBuilder();
        StringBuilder sbSystemTablesUpdates = new StringBuilder();
        // Only fetched tables that already have a sync with the same sys id are compared; new
        // tables are skipped by the continue.
        for (Table newTable : newTables) {
            Optional<SynchronizationEntity> syncOptional = syncs.stream().filter(it -> it.getSnowObject().getSysId().equals(newTable.getSysId())).findFirst();
            if (syncOptional.isEmpty()) {
                continue;
            }
            SynchronizationEntity sync = syncOptional.get();
            // Compares the sync's stored latest columns with the fetched columns including
            // inherited ones, also passing the table name hierarchy and the sync's mirror database
            // id and reference field type.
            SingleTableChanges changes = changeDetector.getChanges(
                    sync.getMirrorDbId(), sync.getReferenceFieldType(), sync.getSnowObject().getLatestColumns(),
                    newTable.getColumnsIncludingInherited(), newTable.tableNamesHierarchy());

            // The buffer is reused for every table, so it must be cleared here; otherwise earlier
            // tables' text would be appended again to both sbUpdates and the system-table section.
            singleUpdate.setLength(0);
            if (changes.changeOccurred()) {
                singleUpdate.append("\n");
                singleUpdate.append("* *").append(newTable.getName()).append("*:\n");
                for (String logMessage : changes.getLogMessages()) {
                    // Known message prefixes are rewritten into nested bullet markup, for example
                    // New columns: x becomes ** *New Columns:* x. A rewritten message starts with
                    // an asterisk, so none of the later prefix checks match it and at most one
                    // rewrite applies.
                    if (logMessage.startsWith("New columns:")) {
                        logMessage = logMessage.replace("New columns:", "** *New Columns:*");
                    }
                    if (logMessage.startsWith("Updated columns:")) {
                        logMessage = logMessage.replace("Updated columns:", "** *Updated Columns:*");
                    }
                    if (logMessage.startsWith("Deleted columns:")) {
                        logMessage = logMessage.replace("Deleted columns:", "** *Deleted Columns:*");
                    }
                    if (logMessage.startsWith("Updates:")) {
                        logMessage = logMessage.replace("Updates:", "*** Updates:");
                    }
                    if (logMessage.startsWith("Updates requiring to")) {
                        logMessage = logMessage.replace("Updates requiring to", "*** Updates requiring to");
                    }
                    if (logMessage.startsWith("Not found any new columns.")) {
                        logMessage = logMessage.replace("Not found any new columns.", "** *New Columns:* Not found any new columns.");
                    }
                    if (logMessage.startsWith("Not found any updated columns.")) {
                        logMessage = logMessage.replace("Not found any updated columns.", "** *Updated Columns:* Not found any updated columns.");
                    }
                    if (logMessage.startsWith("Not found any deleted columns.")) {
                        logMessage = logMessage.replace("Not found any deleted columns.", "** *Deleted Columns:* Not found any deleted columns.");
                    }
                    singleUpdate.append(logMessage).append("\n");
                }
                // Only tables whose changes occurred reach the output; a table whose name is in
                // the system set has the same block added a second time to the separate section.
                sbUpdates.append(singleUpdate);
                if (systemTables.contains(newTable.getName())) {
                    sbSystemTablesUpdates.append(singleUpdate);
                }
            }
        }
        logger.info(sbUpdates.toString());
        logger.info("Metadata changes in system tables: {}", sbSystemTablesUpdates);

        logger.info("Figuring out, which new tables should be excluded.");
        List<String> newTablesToExclude = new LinkedList<>();
        // Lists non-excluded fetched tables whose full column set has no sys_id column, in the
        // name order set earlier.
        for (Table newTable : newTables) {
            if (excludedTables.contains(newTable.getName())) {
                continue;
            }
            if (newTable.getAllColumns().containsColumn("sys_id")) {
                continue;
            }
            newTablesToExclude.add(newTable.getName());
        }
        logger.info("A list of table that should not be allowed to synchronize. They don't have a sys_id column. Tables: {}", String.join(",", newTablesToExclude));

        logger.info("Finished.");
    }

    /**
     * Registered under an internal type in the object name; a failure is only logged at info and
     * the bean still starts, but the operation is then not reachable over JMX.
     */
    @PostConstruct
    public void init() {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            mBeanServer.registerMBean(this, ObjectName.getInstance("LordeTia:name=ServiceNowUpgrade,type=internal"));
        } catch (Exception e) {
            logger.info("Failed to initialize MBean.", e);
        }
    }

}
