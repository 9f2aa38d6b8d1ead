/*
 * Works out mirror column names for columns newly chosen for synchronization and records them in
 * ColumnMappings. For each table in the latest metadata, it compares the sys_ids currently synced
 * with the newly requested ones. Each added column becomes a mirror name, with a dv_ companion for
 * each reference column. The names pass through a name restrictor that also sees the names already
 * in use. The resulting map from original name to mirror name is added to columnMappings, one
 * table at a time.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.namingRestrictions.ServiceNowColumnNameRestrictor;
import com.lordeTia.service.mirror.namingRestrictions.LordeTiaColumnNameRestrictor;
import com.lordeTia.service.synchronization.settings.configurator.MirrorColumnMappingsConfigurator;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MirrorColumnMappingsConfiguratorImpl implements MirrorColumnMappingsConfigurator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Final step for added names; it receives the names already in use and the mirror database id.
     */
    @Autowired
    @Qualifier("lordeTiaColumnNameRestrictorUsingNumbering")
    protected LordeTiaColumnNameRestrictor lordeTiaColumnNameRestrictor;

    /**
     * Used only when the backward-compatibility property below is on, as a first pass before the
     * numbering restrictor.
     */
    @Autowired
    @Qualifier("serviceNowColumnNameRestrictorOldServiceNowAlgorithm")
    protected ServiceNowColumnNameRestrictor serviceNowColumnNameRestrictorOldAlgorithm;

    /**
     * Defaults to false; when true, added names are first rewritten by the old algorithm.
     */
    @Value("${lordeTia.backwardCompatibility.deprecatedNameMapping.enabled:false}")
    private boolean serviceNowColumnNameRestrictorOldAlgorithmEnabled;

    /**
     * Turns on the extra info-level logs written through Logging and logRestrictedColumns.
     */
    @Value("${lordeTia.debug.logColumnConfigurator:false}")
    private boolean detailedLogging;

    private final Logging logging = new Logging();

    @Override
    public void configure(SnowColumnEntityListPerTable upToDateLatestColumns, SnowColumnEntityListPerTable currentColumnsToSync, ColumnIdentifierSet newColumnsToSync, ColumnMappings columnMappings, Long mirrorDbId) {
        for (Map.Entry<PrefixedTableName, SnowColumnEntityList> entry : upToDateLatestColumns.getEntrySet()) {

            PrefixedTableName prefixedTableName = entry.getKey();
            SnowColumnEntityList latestMetaData = entry.getValue();
            // Each table in upToDateLatestColumns is looked up here and used directly, so
            // currentColumnsToSync is expected to hold an entry for it.
            SnowColumnEntityList currentToSync = currentColumnsToSync.get(prefixedTableName);
            StringList currentSysIds = currentToSync.getSysIds();
            // With no new selection newSysIds is empty, so every current column counts as removed
            // and none as added.
            StringList newSysIds = newColumnsToSync != null ? newColumnsToSync.findByPrefix(prefixedTableName.getPrefix()).getSysIds() : new ArrayListStringStringList();

            // Example: current sys_ids {a, b} and new {b, c} give added {c} and removed {a}.
            StringList addedSysIds = newSysIds.subtract(currentSysIds);
            StringList removedSysIds = currentSysIds.subtract(newSysIds);

            // Added columns come from the latest metadata, as they are not in currentToSync yet;
            // sorting by name fixes the order in which names are restricted and mapped.
            SnowColumnEntityList snowColumnsAdded = latestMetaData.findBySysIds(new HashSet<>(addedSysIds));
            snowColumnsAdded.sort(Comparator.comparing(SnowColumnEntity::getName));

            List<String> columnsAdded = new ArrayList<>();
            for (SnowColumnEntity snowColumnAdded : snowColumnsAdded) {
                columnsAdded.add(snowColumnAdded.getName());
                if(snowColumnAdded.isReferenceColumn()){
                    // A reference column also gets a "dv_" companion, placed right after it in the
                    // list.
                    columnsAdded.add("dv_" + snowColumnAdded.getName());
                }
            }

            // Removed names come from currentToSync, since the latest metadata may no longer hold
            // those columns; only base names are collected here, not dv_ names.
            Set<String> columnsRemoved = new TreeSet<>(currentToSync.findBySysIds(new HashSet<>(removedSysIds)).getNames());

            // Names still in use after the removals; removed columns are left out so their names
            // do not count as taken.
            Set<String> columnNames = getExistingColumns(currentToSync, columnsRemoved, columnMappings);

            logging.detailedLog(() -> logger.info("Columns added: {}", String.join(", ", columnsAdded)));
            logging.detailedLog(() -> logger.info("Columns removed: {}", String.join(", ", columnsRemoved)));
            logging.detailedLog(() -> logger.info("Columns names: {}", String.join(", ", columnNames)));

            Map<String, String> columnsAddedProcessed = new LinkedHashMap<>();
            if(serviceNowColumnNameRestrictorOldAlgorithmEnabled){
                columnsAddedProcessed.putAll(serviceNowColumnNameRestrictorOldAlgorithm.restrict(columnsAdded));
                logging.detailedLog(() -> logger.info("Restricted using old algorithm: {}", String.join(", ", columnsAddedProcessed.values())));
            }else{
                // Without the old algorithm each added name maps to itself, except names also in
                // columnsRemoved, such as a column dropped and re-added under a new sys_id. That
                // name never reaches the restrictor and keeps its own name in the final mapping.
                // Its dv_ companion is not in columnsRemoved, so it still goes through the
                // restrictor.
                columnsAdded.stream().filter(col -> !columnsRemoved.contains(col)).forEach(col -> columnsAddedProcessed.put(col, col));
            }

            // The restrictor returns a map keyed by processed name, which the loop below looks up.
            Map<String, String> restricted = lordeTiaColumnNameRestrictor.restrict(
                    new ArrayList<>(columnsAddedProcessed.values()),
                    columnNames,
                    mirrorDbId);

            logRestrictedColumns(restricted);
            Map<String, String> nameMapping = new LinkedHashMap<>();
            for (String columnAdded : columnsAdded) {
                // Each added name is traced through both maps, falling back to the added name
                // itself where an entry is missing, so every added name gets a mapping. Example:
                // "u_a" processed to "u_a" and restricted to "r" gives the mapping u_a to r.
                String processed = columnsAddedProcessed.getOrDefault(columnAdded, columnAdded);
                logging.detailedLog(() -> logger.info("Column added processed: {}", processed));
                nameMapping.put(columnAdded, restricted.getOrDefault(processed, columnAdded));
            }

            columnMappings.addNewNameMappings(nameMapping);
        }
    }

    /**
     * Collects the mirror names of the columns that stay synced, taking the mapped name where
     * columnMappings has one and the original name otherwise, plus a dv_ name for each reference
     * column.
     */
    private Set<String> getExistingColumns(SnowColumnEntityList currentToSync, Set<String> columnsRemoved, ColumnMappings columnMappings) {
        Set<String> columnNames = new TreeSet<>();
        currentToSync.stream().filter(col -> !columnsRemoved.contains(col.getName())).forEach(snowColumnEntity -> {
            String name = snowColumnEntity.getName();
            String mappedName = columnMappings.getName(name);
            // Lower-casing with Locale.ROOT keeps the result independent of the default locale,
            // for example the Turkish dotless i.
            columnNames.add((mappedName != null ? mappedName : name).toLowerCase(Locale.ROOT));

            if(snowColumnEntity.isReferenceColumn()){
                String dvName = "dv_" + name;
                String dvMappedName = columnMappings.getName(dvName);
                columnNames.add((dvMappedName != null ? dvMappedName : dvName).toLowerCase(Locale.ROOT));
            }
        });
        return columnNames;
    }

    private void logRestrictedColumns(Map<String, String> restricted) {
        // Written at info level, but only when debug is enabled for this logger or detailedLogging
        // is on.
        if (logger.isDebugEnabled() || detailedLogging) {
            logger.info("Restricted column names ({}):", restricted.size());
            for (Map.Entry<String, String> restrictedEntry : restricted.entrySet()) {
                logger.info("{} => {}", restrictedEntry.getKey(), restrictedEntry.getValue());
            }
        }
    }

    /**
     * Runs the given action only when detailedLogging is set, so the String.join calls inside the
     * lambdas are skipped otherwise.
     */
    private class Logging{
        void detailedLog(Runnable runnable){
            if(MirrorColumnMappingsConfiguratorImpl.this.detailedLogging){
                runnable.run();
            }
        }
    }
}
