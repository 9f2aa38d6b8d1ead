/*
 * Serves the advanced settings page for one synchronization. The GET path loads the entity, copies
 * its stored settings into the form and fills the model with option lists and column choices. The
 * POST path forces fixed values for archive workflows, validates, and then either re-renders
 * through the same rendering method or persists and redirects. An AdvancedSettingsVisibility built
 * from the priority mirror database configuration and the entity decides which sections appear. It
 * also gates the extra lookups for attachment record directory columns and datetime columns.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.domain.synchronization.options.RecordsDelete;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.web.api.sync.advancedSettings.AdvancedSettings;
import com.lordeTia.web.api.sync.advancedSettings.AdvancedSettingsVisibility;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.PropertyEnum;
import com.lordeTia.web.settings.form.SyncOptionEnum;
import com.lordeTia.web.synchronization.form.AdvancedSettingsForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Breadcrumb(
        key = "breadcrumb.synchronization.edit.advancedSettings",
        url = "/synchronization/{syncId}/advancedSettings",
        parent = DetailSynchronizationController.class
)
@Controller
public class AdvancedSettingsController extends AbstractSynchronizationController {

    /**
     * Template name returned both by the GET path and by a save that fails validation.
     */
    private static final String VIEW = "syncAdvancedSettings";

    @Autowired
    private Strategy strategy;

    @Autowired
    private AdvancedSettings advancedSettings;

   @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Passes initForm true, so the stored settings are loaded into the form before rendering.
     */
    @RequestMapping(value = {"/synchronization/{syncId}/advancedSettings"})
    public String show(@PathVariable Long syncId, AdvancedSettingsForm form, ModelMap model) {
        return showInternal(syncId, form, model, true);
    }

    /**
     * Shared renderer for the page. Save passes initForm false so the submitted, possibly invalid
     * values are kept instead of being reloaded. Two mirror database lookups are made: section
     * visibility uses the entity's priority mirror database id, while usesDatabase comes from
     * findBySyncId.
     */
    public String showInternal(Long syncId, AdvancedSettingsForm form, ModelMap model, boolean initForm) {
        SynchronizationEntity sync = advancedSettings.init(syncId);
        if (initForm) {
            advancedSettings.loadFromDb(sync, form);
        }

        MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabases
                .findByMirrorDbId(sync.getMirrorDbPriorityId())
                .getMirrorDbConfiguration();

        AdvancedSettingsVisibility advancedSettingsVisibility = new AdvancedSettingsVisibility(mirrorDbConfiguration, sync);
        // Only when this section is shown are the table object's column names looked up through
        // the TABLE strategy and exposed as attachmentRecordDirColumns; otherwise that attribute
        // is absent from the model.
        if (advancedSettingsVisibility.isSectionVisible("attachmentRecordDir")) {
            @SuppressWarnings("unchecked")
            SncObjectService<Table> sncObjectService = strategy.find(
                    SnowEntityDefinitionType.TABLE,
                    SncObjectService.class
            );
            model.addAttribute("attachmentRecordDirColumns", sncObjectService
                            .getSncObject(
                                    sync.getSnowObject().getName()
                            )
                            .getAllColumns(true).getColumnNames()
            );
        }

        // TreeSet keeps the offered names sorted and free of duplicates, e.g. sys_updated_on and
        // opened_at are listed as opened_at, sys_updated_on.
        Set<String> allDatetimeColumns = new TreeSet<>();
        // With the incremental column section hidden, the set holds at most the currently stored
        // column, so the form still carries its value.
        if (!advancedSettingsVisibility.isSectionVisible("incrementalColumn")) {
            if (sync.getIncrementalColumn() != null) {
                allDatetimeColumns.add(sync.getIncrementalColumn());
            }
        } else {
            final SnowColumnEntityListWrapper latestColumns;
            // The column source depends on the type. An incremental view reads its master table's
            // latest columns, a plain view offers none, and every other type reads its own
            // object's latest columns.
            if (sync.isIncrementalView()) {
                latestColumns = (
                        (SnowViewEntity) sync.getSnowObject()
                ).findMasterTable().getLatestColumns();
            } else if (sync.isViewType()) {
                latestColumns = new SnowColumnEntityListWrapper(new ArrayList<>());
            } else if (sync.isBackupType()) {
                latestColumns = sync.getSnowObject().getLatestColumns();
            } else {
                latestColumns = sync.getSnowObject().getLatestColumns();
            }

            // A stored incremental column that is missing from the latest columns is still
            // offered, so the saved choice is not lost. For example, a stored u_old_date absent
            // from metadata yields u_old_date plus every current glide_date_time column.
            if (sync.getIncrementalColumn() != null
                    && !latestColumns.getNames().contains(sync.getIncrementalColumn())) {
                allDatetimeColumns.add(sync.getIncrementalColumn());
            }
            allDatetimeColumns.addAll(getDatetimeColumnNames(latestColumns));
        }
        model.addAttribute("syncId", syncId);
        model.addAttribute("advancedSettingsForm", form);
        // Visibility state goes into the model next to the enum option lists the template uses for
        // its selects.
        advancedSettingsVisibility.fillInState(model);
        model.addAttribute("optionsEnabledAndDisabled", EnabledDisabledEnum.values());
        model.addAttribute("syncOptions", SyncOptionEnum.values());
        model.addAttribute("allDatetimeColumns", allDatetimeColumns);
        model.addAttribute("propertyEnums", PropertyEnum.values());
        model.addAttribute("recordsDeleteValues", RecordsDelete.values());
        model.addAttribute("attDirNamingStrategyValues", AttachmentsDirNamingStrategy.values());
        model.addAttribute("attFileNamingStrategyValues", AttachmentsFileNamingStrategy.values());
        model.addAttribute("attAlgorithms", AttachmentsAlgorithm.values());
        model.addAttribute("recordsDeleteValues", RecordsDelete.values());
        model.addAttribute("performanceApiCountTypeValues", PerformanceApiCountType.values());
        model.addAttribute("logLevelValues", LogLevel.values());
        model.addAttribute("synapseIndexTypeValues", SynapseIndexTypeOption.values());
        model.addAttribute("useTmpTablesValues", UseTmpTablesOptions.INSTANCE.getPerSyncOptions());
        model.addAttribute("usesDatabase", mirrorDatabases
                .findBySyncId(syncId)
                .getMirrorDbConfiguration()
                .usesDatabase()
        );
        return VIEW;
    }

    /**
     * Keeps the names of columns whose type equals glide_date_time, ignoring case, in the
     * wrapper's order; an empty wrapper yields an empty list.
     */
    private List<String> getDatetimeColumnNames(SnowColumnEntityListWrapper latestColumns) {
        return latestColumns
                .stream()
                .filter((snowColumnEntity -> "glide_date_time".equalsIgnoreCase(snowColumnEntity.getType())))
                .map(SnowColumnEntity::getName)
                .collect(Collectors.toList());
    }

    /**
     * Order matters here: archive values are forced first, then fields the user cannot edit are
     * reloaded, and only then does validation run, so it checks the final values.
     */
    @PostMapping(value = "/synchronization/{syncId}/advancedSettings")
    public String save(@PathVariable Long syncId, AdvancedSettingsForm form, BindingResult bindingResult, ModelMap model) {

        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findBySyncId(syncId);
        SynchronizationEntity sync = advancedSettings.init(syncId);

        // Archive workflows get these four options fixed, whatever was submitted.
        if (sync.isArchiveWorkflow()) {
            form.setAutoSchemaUpdateFillInDefaultValue(PropertyEnum.NO);
            form.setAutoSchemaUpdateKeepDeletedColumns(PropertyEnum.NO);
            form.setRecordsDelete(RecordsDelete.SYSTEM);
            form.setDownloadAllUpdatedRecords(EnabledDisabledEnum.DISABLED);
        }

        advancedSettings.loadFieldsUnavailableForEditing(form, sync, mirrorDatabaseWrapper.getMirrorDbConfiguration());
        advancedSettings.validate(form, bindingResult, mirrorDatabaseWrapper.getMirrorDbConfiguration().usesDatabase());

        // On errors the page is rendered directly rather than redirected, with initForm false, so
        // both the submitted values and the binding errors reach the template.
        if (bindingResult.hasErrors()) {
            return showInternal(syncId, form, model, false);
        }

        advancedSettings.persist(syncId, form);

        // The success message is queued before redirecting to the synchronization detail page.
        MessageContextHolder.getMessageContext().addSuccess("application.synchronizationDetail.advancedSettings.saved");
        return "redirect:/synchronization/" + syncId;
    }
}
