/*
 * Runs the settings page that imports and exports synchronizations as XML. An upload is checked
 * for presence and XML type, then read as UTF-8 text. If the import service says it cannot import
 * the text directly, the text is saved to a fixed temp file and a duplicates page asks the user to
 * pick a resolution. The second POST reads that file back into the form, validates it, deletes the
 * file and passes the text with the chosen resolution to the async process service. Export builds
 * the XML through the import/export service and streams it into the response. The duplicate flow
 * needs the two import actions in order, since only the first one writes the temp file.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.service.async.AsyncProcessService;
import com.lordeTia.service.export.ImportExportService;
import com.lordeTia.service.export.ImportSettings;
import com.lordeTia.service.export.duplication.DuplicationResolutionType;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.ImportDuplicatesForm;
import com.lordeTia.web.settings.form.ImportForm;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered as a breadcrumb whose parent is SettingsController, so the page appears below the
 * settings page.
 */
@Controller
@Breadcrumb(url = "/settings/importexport", key = "breadcrumb.settings.importexport", parent = SettingsController.class)
public class ImportExportController extends ValidationControllerSupport {

    private static final Logger logger = LoggerFactory.getLogger(ImportExportController.class);

    private static final String VIEW_NAME = "settings.importexport";
    private static final String VIEW_NAME_RESOLVE_DUPLICATES = "settings.importexportduplicates";

    /**
     * Name of the temp file that carries the uploaded XML between the two import requests; it has
     * no per-request part, so every duplicates flow uses the same path.
     */
    private static final String FILENAME = "lordeTia_importFile";
    private static final String XML_EXTENSION = ".xml";

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private ImportExportService importExportService;

    @Autowired
    private AsyncProcessService asyncProcessService;

    @ModelAttribute
    public ImportForm getImportForm() {
        ImportForm form = new ImportForm();
        form.setDuplicationResolutionType(DuplicationResolutionType.IGNORE);
        return form;
    }

    @GetMapping("/settings/importexport")
    public String showPage(@ModelAttribute ImportForm importForm, Model model) {
        return VIEW_NAME;
    }

    /**
     * All three POST handlers share one URL and are told apart only by the action request
     * parameter.
     */
    @PostMapping(value = "/settings/importexport", params = "action=import")
    public String doImport(ImportForm importForm, BindingResult bindingResult, Model model) {
        // A null file and a zero-byte file both count as nothing selected; for example, a submit
        // with an empty file input of size 0 returns the page with the fileMustBeSelected error.
        boolean fileUploaded = importForm.getFile() != null && importForm.getFile().getSize() > 0;
        if (!fileUploaded) {
            MessageContextHolder.getMessageContext().addError("application.settings.importexport.fileMustBeSelected");
            return VIEW_NAME;
        }

        if (!isXmlFile(importForm.getFile())) {
            MessageContextHolder.getMessageContext().addError("application.settings.importexport.fileMustBeXml");
            return VIEW_NAME;
        }

        try {
            // The bytes are always decoded as UTF-8, whatever encoding the XML itself declares.
            String input = new String(importForm.getFile().getBytes(), StandardCharsets.UTF_8);
            logger.trace(input);

            if (!importExportService.canImport(input)) {
                // Duplications found, need to ask user what to do with them
                ImportDuplicatesForm importDuplicatesForm = new ImportDuplicatesForm();
                importDuplicatesForm.setDuplicationResolutionType(DuplicationResolutionType.IGNORE);

                // The text is kept on disk because the duplicates page does not send it back;
                // doImportResolvingDuplicates reads it from the same path.
                File file = getTempFile();
                FileUtils.writeStringToFile(file, input, StandardCharsets.UTF_8);

                prepareDuplicatesModel(importDuplicatesForm, model);
                return VIEW_NAME_RESOLVE_DUPLICATES;
            } else {
                // No duplications found
                asyncProcessService.importSynchronizations(input, new ImportSettings(DuplicationResolutionType.NOT_DECIDED));
                // Redirects to the GET page, so reloading the browser does not resubmit the
                // upload.
                return "redirect:/settings/importexport";
            }

        } catch (Exception e) {
            // Any exception, including one from reading the upload or writing the temp file, ends
            // on the import page with the generic importFailed error.
            logger.warn(e.getMessage());
            logger.warn(ExceptionUtils.getStackTrace(e));
            MessageContextHolder.getMessageContext().addError("application.settings.importexport.importFailed");
            return VIEW_NAME;
        }
    }

    @PostMapping(value = "/settings/importexport", params = "action=importResolvingDuplicates")
    public String doImportResolvingDuplicates(ImportDuplicatesForm importDuplicatesForm, BindingResult bindingResult, Model model) {
        // This must run before validation because the content to import comes from the temp file,
        // not the request. The file is deleted once validation passes.
        insertTempFileToForm(importDuplicatesForm);

        // Validation sees fileToImport already filled from the temp file, so it checks the stored
        // content together with the chosen resolution.
        validate(importDuplicatesForm, bindingResult);
        if (bindingResult.hasErrors()) {
            // On errors the temp file is left in place, so the user can submit the duplicates form
            // again.
            prepareDuplicatesModel(importDuplicatesForm, model);
            return VIEW_NAME_RESOLVE_DUPLICATES;
        }
        // From here on the content exists only in the form field; the temp file is removed before
        // the import is started.
        getTempFile().delete();

        try {
            logger.trace(importDuplicatesForm.getFileToImport());
            // The user's choice replaces the NOT_DECIDED setting that the direct import path uses.
            ImportSettings importSettings = new ImportSettings(importDuplicatesForm.getDuplicationResolutionType());
            asyncProcessService.importSynchronizations(importDuplicatesForm.getFileToImport(), importSettings);

            return "redirect:/settings/importexport";
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.warn(ExceptionUtils.getStackTrace(e));
            MessageContextHolder.getMessageContext().addError("application.settings.importexport.importFailed");
            return VIEW_NAME;
        }
    }

    /**
     * Returns true if the contentType is application/xml or text/xml and
     * the original filename is unknown or has a .xml extension.
     */
    private boolean isXmlFile(MultipartFile file) {
        String contentType = file.getContentType();
        if (!"application/xml".equals(contentType) && !"text/xml".equals(contentType)) {
            return false;
        }
        String originalFilename = file.getOriginalFilename();
        // The suffix check is case-sensitive: with content type text/xml, "data.xml" passes but
        // "data.XML" is rejected.
        return originalFilename == null || originalFilename.endsWith(XML_EXTENSION);
    }

    private void insertTempFileToForm(ImportDuplicatesForm importDuplicatesForm) {
        File file = getTempFile();
        String input = FileSystemUtils.readFileToString(file);
        importDuplicatesForm.setFileToImport(input);
    }

    /**
     * Both import handlers call this before returning the duplicates view, which needs the
     * explanation warning, the resolution list and the form under the name importDuplicatesForm.
     */
    private void prepareDuplicatesModel(ImportDuplicatesForm importDuplicatesForm, Model model) {
        MessageContextHolder.getMessageContext().addWarning("application.settings.importExport.importExportForm.explanation");
        model.addAttribute("availableResolutionTypes", DuplicationResolutionType.getResolutions());
        model.addAttribute("importDuplicatesForm", importDuplicatesForm);
    }

    @PostMapping(value = "/settings/importexport", params = "action=export")
    public void export(HttpServletResponse response) throws IOException {
        // The service writes the XML into the response itself, so this handler returns no view
        // name.
        String export = importExportService.exportSynchronizations(true);
        importExportService.streamExportFile(export, response);
    }

    /**
     * The file sits directly in the directory given by "java.io.tmpdir", e.g. "/tmp" + "/" +
     * "lordeTia_importFile".
     */
    private File getTempFile() {
        // The directory is read through PropertiesAccessor under the key java.io.tmpdir, not from
        // System directly.
        return new File(propertiesAccessor.getProperty("java.io.tmpdir") + File.separator + FILENAME);
    }
}
