/*
 * Keeps a view synchronization's stored tables and mirror constraints in line with the view's
 * current definition when its settings are updated. beforeUpdateCallback fetches the view from the
 * frontend service and compares its included tables with the tables held on the SnowViewEntity,
 * matching on the prefix and sys id pair. It then removes stale entries and adds missing ones.
 * afterPossibleClearCallback runs later, only for database mirrors, and drops or recreates the
 * mirror table's unique constraint when the view type or master table changed against the previous
 * snapshot.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.ws.SncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

@Component
public class UpdateSyncSettingsCallbackForViews implements UpdateSyncSettingsCallback {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    @Qualifier(value = "frontendSncService")
    private SncService sncService;

    @Override
    public void beforeUpdateCallback(SynchronizationEntity sync, SynchronizationSettingsForm settingsForm) {
        // The callback only works with view synchronizations; any other snow object fails the
        // assertion before the entity is touched.
        Assert.isInstanceOf(SnowViewEntity.class, sync.getSnowObject(), "SnowViewEntity is expected");
        SnowViewEntity snowView = (SnowViewEntity)sync.getSnowObject();
        View viewDto = sncService.findView(snowView.getName());

        // Both lists are computed from the unmodified table list before either is applied, so
        // additions never end up in the delete list or the reverse. Example: stored pairs
        // (a,1),(b,2) and view pairs (b,2),(c,3) give delete (a,1) and add (c,3).
        List<SnowTableEntity> tableEntitiesToDelete = getTableEntitiesToDelete(snowView, viewDto);
        List<SnowTableEntity> tableEntitiesToAdd = getTableEntitiesToAdd(snowView, viewDto);

        // The stored master table still holds the old value here, so a differing form value means
        // the master table is changing and the incremental column chosen for the old one is reset.
        if(!Objects.equals(((SnowViewEntity) sync.getSnowObject()).getMasterTable(), settingsForm.getMasterTable())) {
            sync.setIncrementalColumn(null);
        }

        snowView.getTables().removeAll(tableEntitiesToDelete);
        snowView.getTables().addAll(tableEntitiesToAdd);
    }

    @Override
    public void afterPossibleClearCallback(SynchronizationEntity sync, SynchronizationSettingsForm settingsForm,
                                           SyncSnapshot previousSync, AbstractSncObject sncObject) {
        // Constraint handling applies only to real databases; for any other storage type the
        // method returns without changes.
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId())
                .getMirrorDatabaseService();
        if (!DatabaseType.isDatabase(mirrorDatabaseService.getDatabaseType())) {
            return;
        }

        Assert.isInstanceOf(SnowViewEntity.class, sync.getSnowObject(), "SnowViewEntity is expected");
        SnowViewEntity snowView = (SnowViewEntity)sync.getSnowObject();

        // Switching from incremental to full drops the unique constraint on the mirror table.
        // Otherwise, when an incremental view gets a new non-null master table, the constraint is
        // rebuilt on that table's prefixed sys id column.
        if(ViewSynchronizationType.INCREMENTAL == previousSync.getViewType() &&
                ViewSynchronizationType.FULL == settingsForm.getSynchronizationType()) {
            mirrorDatabaseService.dropUniqueConstraint(settingsForm.getMirrorTableName());
        } else if(settingsForm.getMasterTable() != null && snowView.isIncrementalView() &&
                !ObjectUtils.nullSafeEquals(previousSync.getMasterTable(), settingsForm.getMasterTable())) {

            // The master table is looked up among the view's tables by the name from the form.
            SnowTableEntity table = snowView.findTableByName(settingsForm.getMasterTable());
            String prefixedSysIdColumnName = table.getPrefixedSysIdColumnName();
            mirrorDatabaseService.recreateUniqueConstraint(settingsForm.getMirrorTableName(),
                    prefixedSysIdColumnName, sync.getEntityId()
            );
        }
    }

    /**
     * Builds new, unsaved table entities for every table the view definition lists whose prefix
     * and sys id pair is not already stored.
     */
    private List<SnowTableEntity> getTableEntitiesToAdd(SnowViewEntity snowView, View viewDto) {
        List<SnowTableEntity> tableEntitiesToAdd = new ArrayList<>();
        for(TableOfView tableOfView : viewDto.getTablesIncluded()) {
            if(!containsSnowTable(snowView.getTables(), tableOfView.getPrefix(), tableOfView.getSysIdOfSysDbView())) {
                tableEntitiesToAdd.add(createSnowTableEntity(tableOfView.getName(), tableOfView.getSysIdOfSysDbView(),
                        tableOfView.getPrefix(), tableOfView.getOrder()));
            }
        }
        return tableEntitiesToAdd;
    }

    /**
     * A stored table matches only when both prefix and sys id are equal; nulls compare equal to
     * each other.
     */
    private boolean containsSnowTable(List<SnowTableEntity> snowTables, String prefix, String sysId) {
        for(SnowTableEntity snowTable : snowTables) {
            if(ObjectUtils.nullSafeEquals(snowTable.getPrefix(), prefix) &&
                    ObjectUtils.nullSafeEquals(snowTable.getSysId(), sysId))
                return true;
        }
        return false;
    }

    /**
     * Collects stored tables whose prefix and sys id pair no longer appears in the view's included
     * tables.
     */
    private List<SnowTableEntity> getTableEntitiesToDelete(SnowViewEntity snowView, View viewDto) {
        List<SnowTableEntity> tableEntitiesToDelete = new ArrayList<>();
        for(SnowTableEntity table : snowView.getTables()) {
            if(!viewDto.getTablesIncluded().containsTableOfView(table.getPrefix(), table.getSysId()))
                tableEntitiesToDelete.add(table);
        }
        return tableEntitiesToDelete;
    }

    /**
     * Copies name, sys id, prefix and order of a view table into a new SnowTableEntity; no id is
     * set here.
     */
    private SnowTableEntity createSnowTableEntity(String name, String sysId, String prefix, Integer order) {
        SnowTableEntity snowTableOfView = new SnowTableEntity();
        snowTableOfView.setName(name);
        snowTableOfView.setSysId(sysId);
        snowTableOfView.setPrefix(prefix);
        snowTableOfView.setOrderInView(order);
        return snowTableOfView;
    }
}
