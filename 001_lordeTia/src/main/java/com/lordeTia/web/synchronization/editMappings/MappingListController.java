/*
 * Lists the type and name mappings of every column of a synchronization, sorted by column name,
 * behind a warning page the user confirms by POST. Mirror columns are built for the whole
 * synchronization and adjusted for display values, then converted once through the mirror database
 * service. Each column that has a mirror column becomes one MappingForm. When the reference field
 * type is BOTH, a reference column also gets a second, display-value form if its "dv_" mirror
 * column exists. An extra info message is added for Redshift targets.
 */
package com.lordeTia.web.synchronization.editMappings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.dao.TypeConversion;
import com.lordeTia.dao.TypeConversions;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.MirrorColumnUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.AbstractSynchronizationController;
import com.lordeTia.web.synchronization.DetailSynchronizationController;
import com.lordeTia.web.synchronization.form.MappingForm;
import com.lordeTia.web.synchronization.form.MappingFormList;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@Breadcrumb(url = "/synchronization/{syncId}/mappingsList", key = "breadcrumb.synchronization.edit.mappingList", parent = DetailSynchronizationController.class)
public class MappingListController extends AbstractSynchronizationController {

    private static final String MAPPINGS_WARNING_VIEW = "mappingsWarning";
    private static final String MAPPINGS_LIST_VIEW = "mappingsList";

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    /**
     * Warning page shown before the list. The syncId in the model lets the page post back to the
     * confirming route.
     */
    @GetMapping("/synchronization/{syncId}/mappings")
    public String showWarning(@PathVariable Long syncId, ModelMap model) {
        model.addAttribute("syncId", syncId);

        return MAPPINGS_WARNING_VIEW;
    }

    @PostMapping("/synchronization/{syncId}/mappings")
    public String confirmWarning(@PathVariable Long syncId, ModelMap model) {
        model.addAttribute("syncId", syncId);

        // Spring expands "{syncId}" in a redirect view name from the current request's path
        // variables.
        return "redirect:/synchronization/{syncId}/mappingsList";
    }

    @RequestMapping("/synchronization/{syncId}/mappingsList")
    public String showAll(@PathVariable Long syncId, ModelMap model) {
        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
        model.put("syncId", syncId);

        // Unlike the single-column edit page, the display-value adjustment is applied here on
        // every call, so "dv_" columns can be found below.
        MirrorColumns mirrorColumns = mirrorColumnUtils.createMirrorColumns(sync);
        mirrorColumnUtils.adjustColumnsForDisplayValues(sync, mirrorColumns);

        DataTypeConverterOptions options = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(sync));
        TypeConversions typeConversions =
            mirrorDatabases
                .findByMirrorDbId(sync.getMirrorDbId())
                .getMirrorDatabaseService()
                .convertTypes(mirrorColumns, options);

        MappingFormList mappingFormList = new MappingFormList();
        SnowColumnEntityList allColumns = sync.getSnowObject().getAllColumns();
        // Orders rows by column name using String natural order, which is case-sensitive.
        allColumns.sort(Comparator.comparing(SnowColumnEntity::getName));
        for (SnowColumnEntity col : allColumns) {
            MirrorColumn mirrorColumn = mirrorColumns.findColumnByOriginalName(col.getName());

            // Columns with no mirror column under their plain name produce no row.
            if (mirrorColumn == null) { // skip columns without a mirror column
                continue;
            }

            TypeConversion typeConversion = typeConversions.get(mirrorColumn);

            // With no stored name mapping, the column's own name is shown.
            String nameMapping = col.getNameMappingAsString();
            if (nameMapping == null) {
                nameMapping = col.getName();
            }

            mappingFormList.add(new MappingForm(col.getEntityId(),
                                                col.getName(),
                                                mirrorColumn.getSnowTypeAsString(),
                                                typeConversion.getToDefault(),
                                                typeConversion.getToType(),
                                                nameMapping));

            // Example: with BOTH and reference column "caller_id", a second row "dv_caller_id" is
            // flagged true as a display value and uses the display-value name mapping, or
            // "dv_caller_id" when none is stored.
            if (sync.getReferenceFieldType() == ReferenceFieldType.BOTH && col.isReferenceColumn()) {
                // add mapping also for display value
                MirrorColumn dvMirrorColumn = mirrorColumns.findColumnByOriginalName("dv_" + col.getName());
                typeConversion = typeConversions.get(dvMirrorColumn);
                nameMapping = col.getNameMappingDisplayValueAsString();
                if (nameMapping == null) {
                    nameMapping = "dv_" + col.getName();
                }

                // The display-value row is added only when the adjusted set holds a "dv_" mirror
                // column for this column.
                if (dvMirrorColumn != null) {
                    mappingFormList.add(new MappingForm(col.getEntityId(),
                                                        "dv_" + col.getName(),
                                                        dvMirrorColumn.getSnowTypeAsString(),
                                                        typeConversion.getToDefault(),
                                                        typeConversion.getToType(),
                                                        nameMapping,
                                                        true));
                }
            }
        }

        model.put("mappings", mappingFormList);

        // For Redshift mirror databases an info message is added that string type sizes are
        // counted in bytes.
        if (mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId()).getMirrorDbConfiguration().getDatabaseDriver() == DatabaseDriver.REDSHIFT) {
            MessageContextHolder.getMessageContext().addInfo("application.synchronizationDetail.mappings.redshiftStringTypesInBytes");
        }

        return MAPPINGS_LIST_VIEW;
    }
}
