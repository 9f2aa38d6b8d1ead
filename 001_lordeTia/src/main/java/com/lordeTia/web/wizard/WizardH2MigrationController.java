/*
 * Offers a wizard page that starts a migration of data out of an embedded H2 database. A GET
 * prefills the form with the absolute paths of the H2 database file and the installation id file,
 * as resolved by DefaultInputParams from the properties. Posting with action=migrate validates the
 * form, hands both paths to the asynchronous process service, and redirects back to the same page.
 * Once the config property wizard.migrationFinished is true, every render adds a warning and
 * disables the form fields.
 */
package com.lordeTia.web.wizard;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.h2migration.impl.DefaultInputParams;
import com.lordeTia.service.async.AsyncProcessService;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.wizard.form.H2MigrationForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class WizardH2MigrationController extends ValidationControllerSupport {

    private static final String VIEW_NAME = "wizard.migration";

    @Autowired private PropertiesAccessor propertiesAccessor;
    @Autowired private AsyncProcessService asyncProcessService;
    @Autowired private ConfigService configService;

    @GetMapping("/wizard/migrateFromEmbeddedDb")
    public String showPage(Model model) {
        DefaultInputParams inputParams = new DefaultInputParams(propertiesAccessor);
        H2MigrationForm form = new H2MigrationForm();
        // Absolute paths are shown so the user sees exactly which files will be read.
        form.setH2DatabaseFilePath(inputParams.getH2DatabaseFile().getAbsolutePath());
        form.setH2InstallationIdFilePath(inputParams.getInstallationId().getFile().getAbsolutePath());
        prepareModel(model, form);
        return VIEW_NAME;
    }

    @PostMapping(value = "/wizard/migrateFromEmbeddedDb", params="action=migrate")
    public String save(H2MigrationForm form, BindingResult bindingResult, Model model) {
        validate(form, bindingResult);
        // On errors the same form is rendered again with its messages, and no job starts.
        if (bindingResult.hasErrors()) {
            prepareModel(model, form);
            return VIEW_NAME;
        }
        // Only queues the migration and does not wait for it. The redirect means reloading the
        // page cannot submit the form a second time.
        asyncProcessService.migrateFromH2(new AsyncProcessType.H2MigrationJobDataMap(form.getH2DatabaseFilePath(), form.getH2InstallationIdFilePath()));
        return "redirect:/wizard/migrateFromEmbeddedDb";
    }

    private void prepareModel(Model model, H2MigrationForm form) {
        boolean migrationFinished = migrationFinished();
        if (migrationFinished) {
            MessageContextHolder.getMessageContext().addWarning("h2MigrationForm.migrationFinishedWarning");
        }
        model.addAttribute("h2MigrationForm", form);
        // Fields are enabled only while the migration is not finished.
        model.addAttribute("fieldsState", AwfUtils.getEnabledOrDisabledState(!migrationFinished));
    }

    private boolean migrationFinished() {
        ConfigEntity migrationFinished = configService.findPropertyByKey("wizard.migrationFinished");
        // A missing config row counts as not finished.
        return migrationFinished != null && migrationFinished.getBooleanValue();
    }
}
