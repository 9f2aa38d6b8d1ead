/*
 * Fills in missing sysIds of API request columns before a synchronization is created or updated.
 * Both public entry points take the column list and the object type and name from their request,
 * then share one private pass. That pass loads the object's column definitions at most once,
 * lazily, through the SncObjectService chosen by the strategy, and matches columns by name. For
 * views it also splits a table prefix off the column name, and it changes columns in place.
 */
package com.lordeTia.web.api;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.web.api.dto.ColumnDto;
import com.lordeTia.web.api.dto.SynchronizationCreateRequestDto;
import com.lordeTia.web.api.dto.UpdateSynchronizationRequestDto;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiRequestPreProcessor {

    @Autowired
    private Strategy strategy;

    public void fillInSysIdsOfColumns(SynchronizationCreateRequestDto reqBody, CreateSynchronizationForm createForm) {
        // The type and name come from the create form, not from the request body.
        fillInSysIdsOfColumns(reqBody.getSync().getColumns(), createForm.getEntityType(), createForm.getSelectedObject());
    }

    public void fillInSysIdsOfColumns(UpdateSynchronizationRequestDto reqBody, SnowEntityDefinitionType objectType, String objectName) {
        fillInSysIdsOfColumns(reqBody.getSync().getColumns(), objectType, objectName);
    }

    /**
     * Retrieves the SysIds of Columns if the objectType is contained in {@link SnowEntityDefinitionType#TABLE_VIEW_BACKUP_AND_ARCHIVE_SET} while the given columns
     * have column names but no SysIds
     *
     * If column.name == null then nothing is done with it
     * If column.name != null and column.sysId != null then nothing is done with it
     */
    private void fillInSysIdsOfColumns(List<ColumnDto> columns, SnowEntityDefinitionType objectType, String objectName) {
        if (! SnowEntityDefinitionType.TABLE_VIEW_BACKUP_AND_ARCHIVE_SET.contains(objectType)) {
            return;
        }

        if (objectType == null || objectName == null) {
            return;
        }

        AbstractSncObject sncObject = null;
        TableColumnList allColumns = null;
        for (ColumnDto column : columns) {
            if (column.getName() == null || column.getSysId() != null) {
                continue;
            }

            // Loaded on the first column that needs a sysId, so a request where no column needs
            // one makes no lookup.
            if (allColumns == null) {
                SncObjectService<?> sncObjectService = strategy.find(objectType, SncObjectService.class);
                sncObject = sncObjectService.getSncObject(objectName);
                allColumns = sncObject.getAllColumns();
            }
            TableColumn columnSN = allColumns.findByName(column.getName());
            if (objectType == SnowEntityDefinitionType.VIEW) {
                // The cast relies on the service for the VIEW type returning a View.
                View view = (View) sncObject;
                if (column.getSysId() != null) {
                    continue;
                }

                // A column matches a table of the view whose prefix equals the text before the
                // column name's first underscore; abc_name has prefix abc and is looked up by its
                // full name in that table.
                for (TableOfView tableOfView : view.getTablesIncluded()) {
                    String columnPrefix = getPrefix(column);
                    if (Objects.equals(tableOfView.getPrefix(), columnPrefix)) {
                        TableColumn viewColumn = tableOfView.getColumns().findByName(column.getName());
                        if (viewColumn != null) {
                            // tweakColumn shortens the name, so later tables in this loop see the
                            // shortened name.
                            tweakColumn(column, columnPrefix, viewColumn.getSysId());
                        }
                    }
                }

            } else if (columnSN != null) {
                // A non-view object gives the column the sysId of its same-named column; an
                // unknown name leaves the sysId null.
                column.setSysId(columnSN.getSysId());
            }
        }
    }

    private String getPrefix(ColumnDto column) {
        if (column.getName() == null) {
            return "";
        }

        // For example, abc_name gives abc, while name and _name both give an empty prefix.
        int idxOfUnderscore = column.getName().indexOf("_");
        if (idxOfUnderscore == -1) {
            return "";
        } else {
            return column.getName().substring(0, idxOfUnderscore);
        }
    }

    /**
     * Does the following
     *  Sets prefix to the column
     *  Removes prefix from column name
     *  Sets SysId
     */
    private void tweakColumn(ColumnDto column, String prefix, String sysId) {
        column.setPrefix(prefix);
        if (column.getName() != null) {
            // Drops the prefix and its underscore: with prefix abc, abc_name becomes name.
            column.setName(column.getName().substring(prefix.length() + 1));
        }
        column.setSysId(sysId);
    }
}
