/*
 * Configures synchronizations of remote database views, where one view joins several tables. Both
 * create and update fetch the View DTO by the view's name and copy its included tables onto the
 * SnowViewEntity as child SnowTableEntity records. They then apply the selected and excluded
 * columns to the settings form. Creation checks its input and also records the master table and
 * synchronization type before calling createSync. Update relies on the base update together with
 * the view-specific update and clear-sync callbacks injected here.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.settings.update.ShouldClearSyncCallback;
import com.lordeTia.service.synchronization.settings.update.UpdateSyncSettingsCallback;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("synchronizationSettingsServiceForViews")
public class SynchronizationSettingsServiceForViews extends AbstractSynchronizationSettingsService {

    /**
     * Exposed to the base class through getUpdateSyncSettingsCallback.
     */
    @Autowired
    private UpdateSyncSettingsCallback updateSyncSettingsCallbackForViews;

    @Autowired
    private ShouldClearSyncCallback shouldClearSyncCallbackForViews;

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.VIEW;
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public boolean updateSynchronizationSettings(Long id, SynchronizationSettingsForm settingsForm, ColumnMappings columnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude, CleanAndSyncToTmpTable cleanAndSyncToTmpTable) {
        // This variant loads the sync with findById and looks up the view definition by the
        // name of the synchronized view object.
        SynchronizationEntity sync = synchronizationService.findById(id);
        // The cast assumes the sync's object is a view; any other entity type raises a
        // ClassCastException.
        SnowViewEntity snowView = (SnowViewEntity) sync.getSnowObject();
        View view = (View) sncObjectService.getSncObject(snowView.getName());
        // Clearing the list and rebuilding it from the current view definition removes tables that
        // have left the view. It also avoids adding a second copy of tables that are still in it.
        snowView.getTables().clear();
        for (TableOfView table : view.getTablesIncluded()) {
            snowView.getTables().add(createSnowTableEntity(table.getName(), table.getSysIdOfSysDbView(), table.getPrefix(), table.getOrder()));
        }
        setColumnIdentifiersToSynchronize(view, columnNamesToSync, settingsForm);
        setColumnIdentifiersToExclude(view, columnNamesToExclude, settingsForm);
        return super.update(id, settingsForm, columnMappings, cleanAndSyncToTmpTable);
    }

    @Override
    protected UpdateSyncSettingsCallback getUpdateSyncSettingsCallback() {
        return updateSyncSettingsCallbackForViews;
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public Long createSynchronizationSettings(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm, SchedulersForm schedulersForm, ColumnMappings columnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude) {
        // Spring's Assert throws IllegalArgumentException with this message. A missing form
        // therefore stops creation before any entity is built.
        Assert.notNull(createForm, "CreateForm must be specified.");
        // Only VIEW requests are accepted here; any other type fails before lookups begin.
        Assert.isTrue(SnowEntityDefinitionType.VIEW == createForm.getEntityType(), "Entity type must be of type VIEW.");
        // The sys id starts as null; the name and data format come from the create form.
        SnowViewEntity snowView = new SnowViewEntity(createForm.getSelectedObject(), null, createForm.getDataFormat());
        // The master table and synchronization type come from the settings form, not the create
        // form.
        snowView.setMasterTable(settingsForm.getMasterTable());
        snowView.setSynchronizationType(settingsForm.getSynchronizationType());
        View view = (View) sncObjectService.getSncObject(snowView.getName());
        // Each table in the view becomes a child entity carrying its sys id, prefix and position,
        // added in the order the view lists them.
        for (TableOfView tableOfView : view.getTablesIncluded()) {
            SnowTableEntity snowTableOfView = createSnowTableEntity(tableOfView.getName(), tableOfView.getSysIdOfSysDbView(), tableOfView.getPrefix(), tableOfView.getOrder());
            snowView.getTables().add(snowTableOfView);
        }
        setColumnIdentifiersToSynchronize(view, columnNamesToSync, settingsForm);
        setColumnIdentifiersToExclude(view, columnNamesToExclude, settingsForm);
        // The View DTO serves as the object DTO, and views pass no table rotation.
        return createSync.create(createForm, settingsForm, schedulersForm, columnMappings, snowView, view, null);
    }

    /**
     * Builds a new table entity with only name, sys id, prefix and order-in-view set. Create and
     * update share it so both build child tables the same way.
     */
    private SnowTableEntity createSnowTableEntity(String name, String sysId, String prefix, Integer order) {
        SnowTableEntity snowTableOfView = new SnowTableEntity();
        snowTableOfView.setName(name);
        snowTableOfView.setSysId(sysId);
        snowTableOfView.setPrefix(prefix);
        snowTableOfView.setOrderInView(order);
        return snowTableOfView;
    }

    @Override
    protected ShouldClearSyncCallback getShouldClearSyncCallback() {
        return shouldClearSyncCallbackForViews;
    }
}
