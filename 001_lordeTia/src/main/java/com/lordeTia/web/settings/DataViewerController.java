/*
 * Serves the data-viewer settings page, which stores one offline-mode flag. Spring runs
 * getDataViewerForm before each handler here, so every request starts with a form filled from the
 * stored property. Saving writes the new flag, passes the key list to the property change handler
 * and, only when the flag goes from off to on, starts an asynchronous load of data-viewer
 * metadata. The update action starts that load unconditionally. The page itself shows when the
 * newest form element was created, in the user's timezone, or a message if there is none.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.dao.dataViewer.FormElementDao;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.async.AsyncProcessService;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.DataViewerForm;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
@Breadcrumb(url = "/settings/dataViewer", key = "breadcrumb.settings.dataViewer", parent = SettingsController.class)
public class DataViewerController {

    private static final String PAGE_URL = "/settings/dataViewer";

    private static final String VIEW_NAME = "settings.dataViewer";

    /**
     * The same key list is used both to load the properties and to tell the change handler what
     * changed, so adding a setting means adding its key here.
     */
    private static final List<String> KEYS = List.of("lordeTia.dataViewer.useOfflineMode");

    @Autowired
    private ConfigService configService;

    @Autowired
    private PropertyChangeHandler propertyChangeHandler;

    @Autowired
    private AsyncProcessService asyncProcessService;

    @Autowired
    private FormElementDao formElementDao;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    private LocalizationHelper localizationHelper;

    @ModelAttribute("dataViewerForm")
    public DataViewerForm getDataViewerForm() {
        Properties properties = configService.loadPropertiesByKey(KEYS);
        DataViewerForm dataViewerForm = new DataViewerForm();
        // A missing property defaults to "false", and parseBoolean returns true only for "true" in
        // any case, so any other stored text reads as off.
        dataViewerForm.setUseOfflineMode(Boolean.parseBoolean(properties.getProperty("lordeTia.dataViewer.useOfflineMode", "false")));

        return dataViewerForm;
    }

    @GetMapping(PAGE_URL)
    public String showPage(final ModelMap model,
                           @ModelAttribute("dataViewerForm") DataViewerForm form) {
        model.addAttribute("newestCreatedAt", resolveNewestCreatedAt());
        return VIEW_NAME;
    }

    @PostMapping(value = PAGE_URL, params = "action=save")
    public String save(@ModelAttribute("dataViewerForm") DataViewerForm form) {
        Properties properties = configService.loadPropertiesByKey(KEYS);
        // The stored value is read before it is overwritten so the off-to-on transition can be
        // detected afterwards.
        boolean currentValue = Boolean.parseBoolean(properties.getProperty("lordeTia.dataViewer.useOfflineMode", "false"));
        boolean newValue = form.getUseOfflineMode();

        properties.setProperty("lordeTia.dataViewer.useOfflineMode", Boolean.toString(newValue));
        configService.createOrUpdatePropertiesUserDefined(properties);
        // The handler is called only after the new value has been persisted.
        propertyChangeHandler.handlePropertyChange(KEYS);

        // For example, a stored false with a submitted true starts the metadata load, while true
        // to true, true to false and false to false do not.
        if (hasSwitchedToOfflineMode(currentValue, newValue)) {
            asyncProcessService.loadAndStoreDataViewerMetadata();
        }

        MessageContextHolder.getMessageContext().addSuccess("application.settings.dataViewer.successfullySaved");
        // Redirecting after the POST means a browser reload repeats the GET, not the save.
        return "redirect:" + PAGE_URL;
    }

    @PostMapping(value = PAGE_URL, params = "action=updateMetadata")
    public String updateMetadata(@ModelAttribute("dataViewerForm") DataViewerForm form) {
        // This runs regardless of the stored offline flag; the bound form is not read.
        asyncProcessService.loadAndStoreDataViewerMetadata();
        return "redirect:" + PAGE_URL;
    }

    private String resolveNewestCreatedAt() {
        var newestCreatedAt = formElementDao.findNewestCreatedAt();
        if (newestCreatedAt == null) {
            return messageSourceAccessor.getMessage("application.settings.dataViewer.metadataNotUpdatedYet");
        } else {
            // The DAO value is treated as a UTC wall-clock time and shifted to the user's zone,
            // e.g. 10:00 UTC for a user at UTC+2 becomes 12:00 before formatting.
            ZonedDateTime zonedDateTime = newestCreatedAt.atZone(ZoneId.of("UTC"))
                    .withZoneSameInstant(TimezoneUtils.getUserTimezone().toZoneId());
            return localizationHelper.formatLocalDateTimeIso(zonedDateTime.toLocalDateTime());
        }
    }

    private boolean hasSwitchedToOfflineMode(boolean oldValue, boolean newValue) {
        // True only for the false-to-true case.
        return !oldValue && newValue;
    }
}
