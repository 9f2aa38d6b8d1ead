/*
 * Keeps an in-memory, two-way link between column entities and index entities in step with index
 * descriptions. addIndexesToColumns builds a new SnowIndexEntity for each described index only
 * when the number of matched columns equals the number of listed columns and no equal index is
 * already present, and links it into both sides. removeIndexesFromColumns finds existing index
 * entities whose column-name set equals a described index, collects them all first, then unlinks
 * both sides in two passes.
 */
package com.lordeTia.service.index.impl;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowIndexEntity;
import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.service.index.IndexMetaData;
import com.lordeTia.service.logging.TaskLogger;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IndexMetaDataImpl implements IndexMetaData {
    @Autowired
    protected TaskLogger taskLogger;

    @Override
    public void addIndexesToColumns(SnowColumnEntityListWrapper columns, Indexes indexes) {
        for(Index index : indexes) {
            // The names go into a HashSet, so repeated column names collapse and a column is
            // matched at most once.
            SnowColumnEntityList indexColumns = columns.findByNames(new HashSet<>(index.getColumns()));

            // Example: an index on (a, b) where only column a exists finds 1 column against 2
            // listed, so it is skipped and logged.
            if(index.getColumns().size() == indexColumns.size()) {
                // Duplicate detection depends on Index equality against the DTO form of the
                // indexes already attached to the columns.
                if(!columns.getIndexes().toDtoList().contains(index)) {
                    // The new entity is referenced only through the columns' index collections and
                    // its own column list.
                    SnowIndexEntity snowIndexEntity = new SnowIndexEntity();

                    for (SnowColumnEntity column : indexColumns) {
                        column.getIndexes().add(snowIndexEntity);
                        snowIndexEntity.getColumns().add(column);
                    }
                } else {
                    taskLogger.logDebug("Not adding an index %s because it already exists.", index, this.getClass());
                }
            } else {
                taskLogger.log("Not adding an index '%s' because some of its columns don't exist.", index, this.getClass());
            }
        }
    }

    @Override
    public void removeIndexesFromColumns(SnowColumnEntityListWrapper columns, Indexes indexes) {
        // Matches are collected before any removal, because removing inside the loops would change
        // the index collection being iterated.
        List<SnowIndexEntity> indexesToRemove = new LinkedList<>();
        List<SnowColumnEntity> columnsToRemoveIndexesFrom = new LinkedList<>();

        for(Index index : indexes) {
            SnowColumnEntityList indexColumns = columns.findByNames(new HashSet<>(index.getColumns()));

            for (SnowColumnEntity indexColumn : indexColumns) {
                for (SnowIndexEntity snowIndexEntity : indexColumn.getIndexes()) {
                    // Only an exact set match counts: a described index on (a, b) does not match
                    // an entity on (a, b, c).
                    if(snowIndexEntity.getColumnNames().equals(new HashSet<>(index.getColumns()))) {
                        indexesToRemove.add(snowIndexEntity);
                        columnsToRemoveIndexesFrom.add(indexColumn);
                    }
                }
            }
        }

        for (SnowColumnEntity snowColumnEntity : columnsToRemoveIndexesFrom) {
            // Each collected column loses every collected entity; a column listed more than once
            // is harmless because removeAll is repeatable.
            snowColumnEntity.getIndexes().removeAll(indexesToRemove);
        }

        for (SnowIndexEntity snowIndexEntity : indexesToRemove) {
            // Clearing the back-references completes the unlink, so the removed entities point to
            // no columns.
            snowIndexEntity.getColumns().clear();
        }
    }
}
