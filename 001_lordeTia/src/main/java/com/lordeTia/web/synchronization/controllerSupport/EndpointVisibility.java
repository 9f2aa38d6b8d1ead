/*
 * Decides which mirror endpoints (databases and file systems) a synchronization settings page
 * offers and whether each selector is shown, then writes the option lists, states and visibility
 * flags into the Spring ModelMap. databases and fileSystems compute candidate lists from the
 * entity type and data format. setupModel combines these lists with the page kind, using
 * multipleEndpointsAvailable to decide visibility on the edit page. The three public setup methods
 * differ only in the Page they pass to setupModel.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.web.AwfUtils;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;

@Component
public class EndpointVisibility {
    private final MirrorDbService mirrorDbService;
    private final MirrorDatabases mirrorDatabases;

    public EndpointVisibility(MirrorDbService mirrorDbService, MirrorDatabases mirrorDatabases) {
        this.mirrorDbService = mirrorDbService;
        this.mirrorDatabases = mirrorDatabases;
    }

    /**
     * Backup types never offer databases, even when the data format uses one.
     */
    private boolean offersDatabases(SnowEntityDefinitionType type, DataFormat dataFormat) {
        return type != SnowEntityDefinitionType.BACKUP && type != SnowEntityDefinitionType.BACKUP_ATTACHMENT && dataFormat.usesDatabase();
    }

    public List<MirrorDbEntity> databases(SnowEntityDefinitionType type, DataFormat dataFormat) {
        if (!offersDatabases(type, dataFormat)) {
            return List.of();
        }

        // Loads every endpoint and keeps only those of type DATABASE, filtering in memory.
        return mirrorDbService.findAll().stream()
                .filter(it -> it.getType() == EndpointType.DATABASE)
                .toList();
    }

    /**
     * The four backup and attachment types always offer file systems; any other type offers them
     * only when the data format uses a file system.
     */
    private boolean offersFileSystems(SnowEntityDefinitionType type, DataFormat dataFormat) {
        return type == SnowEntityDefinitionType.BACKUP
                || type == SnowEntityDefinitionType.BACKUP_ATTACHMENT
                || type == SnowEntityDefinitionType.ATTACHMENT
                || type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT
                || dataFormat.usesFilesystem();
    }

    public List<MirrorDbEntity> fileSystems(SnowEntityDefinitionType type, DataFormat dataFormat) {
        if (!offersFileSystems(type, dataFormat)) {
            return List.of();
        }

        // Attachment types get every FILE_SYSTEM endpoint from the service. Backup types get the
        // endpoints whose configured info has type LOCAL. All other types get the endpoints whose
        // info has endpoint type FILE_SYSTEM, loaded by id.
        if (type == SnowEntityDefinitionType.ATTACHMENT || type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT) {
            return mirrorDbService.findByType(EndpointType.FILE_SYSTEM);
        } else if (type == SnowEntityDefinitionType.BACKUP || type == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
            List<Long> ids = mirrorDatabases.getAllMirrorDbInfos().stream()
                    .filter(it -> it.type() == DatabaseType.LOCAL)
                    .map(MirrorDbInfo::id)
                    .toList();
            return mirrorDbService.findByIds(ids);
        } else {
            List<Long> ids = mirrorDatabases.getAllMirrorDbInfos().stream()
                    .filter(it -> it.endpointType() == EndpointType.FILE_SYSTEM)
                    .map(MirrorDbInfo::id)
                    .toList();
            return mirrorDbService.findByIds(ids);
        }
    }

    /**
     * Decides which list must hold more than one entry: either list for attachment types, only the
     * secondary list for backup types, and only the primary list otherwise. Callers swap the
     * primary and secondary arguments when checking file systems.
     */
    private boolean multipleEndpointsAvailable(SnowEntityDefinitionType type, List<MirrorDbEntity> primaryEndpoints, List<MirrorDbEntity> secondaryEndpoints) {
        Predicate<List<MirrorDbEntity>> hasMultipleEndpoints = it -> it.size() > 1;

        if (type == SnowEntityDefinitionType.ATTACHMENT || type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT) {
            return hasMultipleEndpoints.test(primaryEndpoints) || hasMultipleEndpoints.test(secondaryEndpoints);
        } else if (type == SnowEntityDefinitionType.BACKUP || type == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
            return hasMultipleEndpoints.test(secondaryEndpoints);
        } else {
            return hasMultipleEndpoints.test(primaryEndpoints);
        }
    }

    public void setupModelForCreateSyncPage(ModelMap model, SnowEntityDefinitionType type, DataFormat dataFormat) {
        setupModel(model, type, dataFormat, Page.CREATE_SYNC);
    }

    public void setupModelForCreateSettingsPage(ModelMap model, SnowEntityDefinitionType type, DataFormat dataFormat) {
        setupModel(model, type, dataFormat, Page.CREATE_SETTINGS);
    }

    public void setupModelForEditSettingsPage(ModelMap model, SnowEntityDefinitionType type, DataFormat dataFormat) {
        setupModel(model, type, dataFormat, Page.EDIT_SETTINGS);
    }


    /**
     * Selects how setupModel builds visibility and state for the three pages.
     */
    private enum Page {
        CREATE_SYNC,
        CREATE_SETTINGS,
        EDIT_SETTINGS
    }

    private void setupModel(ModelMap model, SnowEntityDefinitionType type, DataFormat dataFormat, Page page) {
        List<MirrorDbEntity> databases = databases(type, dataFormat);
        List<MirrorDbEntity> fileSystems = fileSystems(type, dataFormat);

        // On the create-settings page both option lists are still supplied, but both selectors are
        // hidden and flagged as not visible.
        if (page == Page.CREATE_SETTINGS) {
            model.addAttribute("mirrorDbOptions", databases);
            model.addAttribute("mirrorFsOptions", fileSystems);
            model.addAttribute("mirrorDbState", "hidden");
            model.addAttribute("mirrorDbVisible", false);
            model.addAttribute("mirrorFsState", "hidden");
            model.addAttribute("mirrorFsVisible", false);
        } else {
            // The create-sync page shows any offered selector even when it has a single option;
            // the edit page shows it only when multipleEndpointsAvailable holds. For example, a
            // TABLE with two database endpoints is visible on edit, while one with a single
            // database endpoint is hidden.
            boolean mirrorDbVisible = offersDatabases(type, dataFormat)
                    && (page == Page.CREATE_SYNC || multipleEndpointsAvailable(type, databases, fileSystems));
            boolean mirrorFsVisible = offersFileSystems(type, dataFormat)
                    && (page == Page.CREATE_SYNC || multipleEndpointsAvailable(type, fileSystems, databases));

            model.addAttribute("mirrorDbOptions", databases);
            model.addAttribute("mirrorFsOptions", fileSystems);

            // An invisible selector gets the removed state on the create-sync page and the hidden
            // state on the edit page.
            model.addAttribute("mirrorDbState",
                    page == Page.CREATE_SYNC
                            ? AwfUtils.getEnabledOrRemovedState(mirrorDbVisible)
                            : AwfUtils.getEnabledOrHiddenState(mirrorDbVisible));
            model.addAttribute("mirrorDbVisible", mirrorDbVisible);

            model.addAttribute("mirrorFsState",
                    page == Page.CREATE_SYNC
                            ? AwfUtils.getEnabledOrRemovedState(mirrorFsVisible)
                            : AwfUtils.getEnabledOrHiddenState(mirrorFsVisible));
            model.addAttribute("mirrorFsVisible", mirrorFsVisible);
        }
        // Added on every page: "Attachments" for the two attachment types and an empty string
        // otherwise.
        model.addAttribute("mirrorDbLocalizationKeyClassifier",
                type == SnowEntityDefinitionType.ATTACHMENT || type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT ? "Attachments" : "");
    }
}
