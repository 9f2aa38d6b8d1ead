/*
 * Builds the model for the page where the user starts creating a synchronization. initModel
 * fetches table or view names from the service, filters them, and adds the workflow, resource-type
 * and data-format options that fit the current choices, each paired with its option descriptions.
 * getFilteredObjectNames drops excluded, duplicate and null names and reports duplicates and nulls
 * as warnings in the shared message context. getDefaultWorkflow picks a workflow from the
 * product's enabled features, and clearMetaDataCache clears the cached table and view name lists.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.features.ProductAccess;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.synchronization.settings.ExcludedTables;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.util.collections.ListUtils;
import com.lordeTia.web.synchronization.controllerSupport.CreateSynchronizationControllerSupport;
import com.lordeTia.web.synchronization.controllerSupport.EndpointVisibility;
import com.lordeTia.web.synchronization.controllerSupport.FormToEntityType;
import com.lordeTia.web.synchronization.controllerSupport.help.DataFormatHelp;
import com.lordeTia.ws.SncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;

public abstract class AbstractCreateSynchronizationController extends AbstractSynchronizationController {
    /**
     * Model key for the filtered list of table or view names shown on the page.
     */
    public static final String MODEL_KEY_OBJECT_NAMES = "entityItems";

    @Autowired
    protected ProductAccess productAccess;
    @Autowired
    protected CreateSynchronizationControllerSupport createSyncControllerSupport;
    @Autowired
    private ExcludedTables excludedTables;
    @Autowired
    private CacheService cacheService;
    @Autowired
    protected SncDateHelper sncDateHelper;
    @Autowired
    protected MirrorDbService mirrorDbService;
    @Autowired
    protected MirrorDatabases mirrorDatabases;
    @Autowired
    protected EndpointVisibility endpointVisibility;
    @Autowired protected FormToEntityType formToEntityType;


    public void initModel(ModelMap model,
                          List<String> selectedObjects,
                          Workflow workflow,
                          ServiceNowResourceType resourceType,
                          DataFormat dataFormat)
    {
        // Views or tables are listed depending on the resource type; the same object also supplies
        // the load time shown as "loadedAt".
        final SncService.ObjectNames objectNames = getObjectNames(resourceType);

        // True when any selected object is a known view name, which limits the workflows offered
        // below.
        boolean viewSelected = ListUtils.stream(selectedObjects).anyMatch(it-> sncService.findViewNames().getNamesAsSet().contains(it));

        ImmutableList<CreateSynchronizationControllerSupport.ItemHolder<Workflow>> workflows = createSyncControllerSupport.getAvailableWorkflows(viewSelected);
        // Resource types depend on the workflow, and data formats on both workflow and resource
        // type, so each option list narrows the next.
        ImmutableList<CreateSynchronizationControllerSupport.ItemHolder<ServiceNowResourceType>> serviceNowResourceTypes = createSyncControllerSupport.getAvailableServiceNowResourceTypes(workflow);
        ImmutableList<CreateSynchronizationControllerSupport.ItemHolder<DataFormat>> dataFormats = createSyncControllerSupport.getAvailableDataFormats(workflow, resourceType);

        model.addAttribute(MODEL_KEY_OBJECT_NAMES, getFilteredObjectNames(objectNames.getNames()));
        model.addAttribute("loadedAt", sncDateHelper.formatDate(objectNames.loadedAt(), TimezoneUtils.getUserTimezone()));
        model.addAttribute("serviceNowResourceTypes", serviceNowResourceTypes);
        model.addAttribute("serviceNowResourceTypesOptionDescriptions", createSyncControllerSupport.toOptionDescriptions(serviceNowResourceTypes));
        
        model.addAttribute("workflows", workflows);
        model.addAttribute("workflowOptionDescriptions", createSyncControllerSupport.toOptionDescriptions(workflows));
        
        model.addAttribute("dataFormats", dataFormats);
        model.addAttribute("dataFormatsOptionDescriptions", createSyncControllerSupport.toOptionDescriptions(dataFormats));


        // The entity type derived from workflow and resource type, together with the data format,
        // decides which endpoint fields the page shows.
        endpointVisibility.setupModelForCreateSyncPage(model, formToEntityType.getEntityType(workflow, resourceType), dataFormat);

        // Any resource type other than VIEW is treated as a table.
        final String objectKey = resourceType == ServiceNowResourceType.VIEW ? "view" : "table";
        model.addAttribute("objectKey", objectKey);
        
        model.addAttribute("dataFormatHelp", DataFormatHelp.prepareHelpForDataFormatField(dataFormats));
    }

    /**
     * Keeps the first copy of each name in input order; a name found in the excluded set is
     * skipped without a warning. For example, [a, b, a, null] yields [a, b] plus one duplicate
     * warning and one empty-name warning.
     */
    public List<String> getFilteredObjectNames(List<String> names) {
        List<String> filteredObjectNames = new ArrayList<>();
        StringBuilder duplicates = new StringBuilder();
        boolean includesEmptyTableNames = false;
        // Read once so every name is checked against the same snapshot.
        final Set<String> excludedTables = this.excludedTables.asSet();

        for (String name : names) {

            if(excludedTables.contains(name)) {
                this.logger.info("Object {} will be excluded because it is on the list of objects to exclude.", name);
            } else if (filteredObjectNames.contains(name)) {
                duplicates.append(name).append(", ");
                this.logger.info("Identifiers already contain object with values {} and this object won't be added.", name);
            } else if (name == null) {
                includesEmptyTableNames = true;
                this.logger.info("Table name is NULL. You probably don't have rights to read this dictionary value.");
            } else {
                filteredObjectNames.add(name);
            }
        }

        if (!duplicates.isEmpty()) {
            // Removes the comma before the trailing space, so "a, b, " becomes "a, b ".
            duplicates.deleteCharAt(duplicates.length() - 2);
            MessageContextHolder.getMessageContext().addWarning("application.createSynchronizationForm.duplicatesInTableNamesWarn", new Object[]{duplicates.toString()});
        }

        if (includesEmptyTableNames) {
            MessageContextHolder.getMessageContext().addWarning("application.createSynchronizationForm.tableWithEmptyNameWarn", new Object[0]);
        }

        return filteredObjectNames;
    }

    /**
     * Anything other than VIEW, including null, falls through to the table names.
     */
    public SncService.ObjectNames getObjectNames(ServiceNowResourceType resourceType) {
        return resourceType == ServiceNowResourceType.VIEW
                ? sncService.findViewNames()
                : sncService.findTableNames();
    }

    /**
     * Clears both caches together so neither the table nor the view name list is left stale.
     */
    protected void clearMetaDataCache() {
        cacheService.clearCache("tableNamesCache");
        cacheService.clearCache("viewNamesCache");
    }

    /**
     * Order matters: backup-only wins first; archive is chosen only when replica is unsupported
     * and archive is supported; every other combination, including no feature at all, gives
     * REPLICATION.
     */
    public Workflow getDefaultWorkflow() {
        if(this.productAccess.supportsOnlyBackup()) {
            return Workflow.BACKUP;
        } else if(!this.productAccess.supportsReplica() && this.productAccess.supportsArchive()) {
            return Workflow.ARCHIVE;
        } else {
            return Workflow.REPLICATION;
        }
    }
}
