/*
 * Adapts the shared settings editor to archive synchronizations. It supplies the ARCHIVE type and
 * view name, and re-renders the page on action=updateForm. It also stops the
 * include-inherited-columns option from being switched off once a stored synchronization has it.
 * In that case the checkbox is shown read-only, and on save preProcess sets the flag back to true
 * whatever the form sent.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.Optional;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/{syncId}/archiveSettings")
@Breadcrumb(key = "breadcrumb.synchronization.edit.settings", parent = DetailSynchronizationController.class)
public class EditSynchronizationSettingsForArchiveController extends AbstractEditSynchronizationSettingsController {

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ARCHIVE;
    }

    /**
     * Read-only only for an existing synchronization that already includes inherited columns. A
     * new one (an empty Optional) or one without the flag gets an enabled checkbox. The form and
     * table arguments are not used.
     */
    @Override
    protected String getInheritedColumnsCheckboxState(SynchronizationSettingsForm settingsForm, Table table, Optional<SynchronizationEntity> sync) {
        return sync.isPresent() && sync.get().isIncludeInheritedColumns() ? "readonly" : "enabled";
    }

    @Override
    protected String getShowPageViewName() {
        return "synchronizationSettingsArchive";
    }

    @PostMapping(params = {"action=updateForm"})
    public String update(@PathVariable Long syncId,
            @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form,
            BindingResult bindingResult,
            ModelMap model) {
        // Marks the model as holding submitted values before the page is rendered again without
        // saving.
        model.put("formUpdated", true);
        return showPage(syncId, form, model);
    }

    /**
     * Acts only on the SAVE operation and expects a non-null sync there.
     */
    @Override
    protected void preProcess(SynchronizationSettingsForm form, ModelMap model, SynchronizationEntity sync, PreProcessOperation preProcessOperation) {
        if (!PreProcessOperation.SAVE.equals(preProcessOperation)) {
            return;
        }

        // This can only turn the option on: a stored true overrides a submitted false, while a
        // stored false leaves the form's choice as it is.
        if (sync.isIncludeInheritedColumns()) {
            form.setIncludeInheritedColumns(true);
        }
    }
}
