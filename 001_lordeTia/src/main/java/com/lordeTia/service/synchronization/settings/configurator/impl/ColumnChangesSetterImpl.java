/*
 * Brings a table's stored column metadata (latestColumns) in line with a detected set of changes.
 * It uses the freshly fetched metadata in columnsSN as the source of each column's properties.
 * apply works in a fixed order: added columns are created, sys_id reassignments rename existing
 * entries, updated columns are refreshed from columnsSN, and removed columns have their indexes
 * cleared and are taken out of the list. Every lookup goes by sys_id, so the reassignment step
 * must run before the update and removal steps that may refer to the new sys_id. A column missing
 * from the metadata a step needs is logged as a warning and skipped, and the run goes on.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumn;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.schemaUpdate.SysIdReassignment;
import com.lordeTia.service.synchronization.settings.configurator.ColumnChangesSetter;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ColumnChangesSetterImpl implements ColumnChangesSetter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void apply(SnowColumnEntityListWrapper latestColumns, TableColumnList columnsSN, SingleTableChanges singleTableChanges, SyncInfo syncInfo) {
        // When the change set reports nothing, the list is left exactly as it is, even if it no
        // longer matches columnsSN.
        if(!singleTableChanges.changeOccurred()){
            logger.info("{} Not configuring latest columns metadata because no changes were found.", syncInfo);
            return;
        }

        for (ChangedColumn column : singleTableChanges.getColumnsAdded()) {
            addNewColumn(latestColumns, columnsSN, column, syncInfo);
        }

        // Reassign sys_id values (rename old sys_id to new sys_id) so subsequent steps work with correct sys_ids
        for (SysIdReassignment reassignment : singleTableChanges.getColumnsSysIdReassigned()) {
            // The entry is found by its old sys_id and its sys_id is changed in place, so its
            // name, type and indexes carry over unchanged.
            SnowColumnEntity existing = latestColumns.findBySysId(reassignment.oldSysId());
            if (existing == null) {
                logger.warn("{} Detected sys_id reassignment for column '{}' but could not find it (oldSysId={}, newSysId={})",
                        syncInfo, reassignment.name(), reassignment.oldSysId(), reassignment.newSysId());
                continue;
            }
            existing.setSysId(reassignment.newSysId());
            logger.info("{} Column sys_id reassigned: name='{}', {} -> {}",
                    syncInfo, reassignment.name(), reassignment.oldSysId(), reassignment.newSysId());
        }

        for (ChangedColumn column : singleTableChanges.getColumnsUpdated().getColumns()) {

            // The columnsSN row is checked first; without it there is nothing to copy, so the
            // column is neither updated nor added.
            TableColumn columnSN = columnsSN.findBySysId(column.sysId());
            if(columnSN == null){
                logger.warn("{} Detected a column to update ({}) but could not find the column in ServiceNow metadata!", syncInfo, column.name());
                continue;
            }

            SnowColumnEntity columnDB = latestColumns.findBySysId(column.sysId());
            if (columnDB == null) {
                // A column reported as updated but absent from the stored list is created from the
                // columnsSN row, so it is present afterwards either way.
                addNewColumn(latestColumns, columnsSN, column, syncInfo);
            } else {
                // Only length, type, reference flag and array flag are refreshed; the stored name
                // and sys_id stay as they are.
                columnDB.setLength(columnSN.getMaxLength());
                columnDB.setType(columnSN.getInternalType());
                columnDB.setIsReferenceColumn(columnSN.hasDisplayValue());
                columnDB.setArrayType(columnSN.isArray());
            }
        }

        for (ChangedColumn column : singleTableChanges.getColumnsRemoved()) {
            SnowColumnEntity snowColumnEntity = latestColumns.findBySysId(column.sysId());
            if(snowColumnEntity != null){
                // Indexes are cleared on the entity before it leaves the list.
                snowColumnEntity.deleteIndexes();
                logger.info("{} Deleted latest column sys_id={}, name={}", syncInfo, column.sysId(), column.name());
                latestColumns.remove(snowColumnEntity);
            }else{
                logger.warn("{} Detected a column to remove ({}) but could not find the column in metadata!", syncInfo, column.name());
            }
        }
    }

    private void addNewColumn(SnowColumnEntityListWrapper latestColumnsDB, TableColumnList columnsSN, ChangedColumn column, SyncInfo syncInfo) {
        // A column is added only when columnsSN has a row with its sys_id; the new entity takes
        // all its fields from that row, not from the change record.
        TableColumn tableColumn = columnsSN.findBySysId(column.sysId());
        if(tableColumn != null){
            logger.info("{} Adding latest column sys_id={}, name={}", syncInfo, column.sysId(), column.name());
            latestColumnsDB.add(createSnowColumnEntity(tableColumn));
        }else{
            logger.warn("{} Detected a column to add ({}) but could not find the column in ServiceNow metadata!", syncInfo, column.name());
        }
    }

    /**
     * The reference flag is set when the columnsSN row has a display value; name, sys_id, internal
     * type, max length and array flag are copied as they are.
     */
    private SnowColumnEntity createSnowColumnEntity(TableColumn column){
        SnowColumnEntity colEntity = new SnowColumnEntity();
        colEntity.setName(column.getColumnName());
        colEntity.setSysId(column.getSysId());
        colEntity.setType(column.getInternalType());
        colEntity.setIsReferenceColumn(column.hasDisplayValue());
        colEntity.setLength(column.getMaxLength());
        colEntity.setArrayType(column.isArray());
        return colEntity;
    }
}
