/*
 * Shared base for the wizard page controllers. It exposes the session-held WizardDataStore, builds
 * the page list and the redirect to the following page from WizardPageFlow, and prepares a
 * ServiceNow form from stored data or from configured defaults. Subclasses supply the current page
 * through getCurrentPage, which getPages and getCurrentPageName use to position the flow and to
 * title the page. initParameters runs as a model attribute method before each handler, so a
 * sessionExpired parameter, such as the one WizardController forwards, becomes an info message on
 * whichever page is shown.
 */
package com.lordeTia.web.wizard;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.licenseManager.api.ServiceNowLicenseData;
import com.lordeTia.licenseManager.verificator.LicenseManager;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.features.ProductAccess;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.wizard.WizardPageFlow.Page;
import com.lordeTia.web.wizard.WizardPageFlow.PageWrapper;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.validation.DatabaseValidatorProvider;
import com.lordeTia.web.wizard.validation.SecurityRealmValidatorProvider;
import com.lordeTia.web.wizard.validation.ServiceNowValidatorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;

public abstract class AbstractWizardController extends ValidationControllerSupport {

    /**
     * Relative prefix passed to every PageWrapper built in getPages.
     */
    private static final String URL_RELATIVE_PREFIX = "..";

    @Autowired
    protected PropertiesAccessor propertiesAccessor;

    @Autowired
    protected PasswordEncryptor passwordEncryptor;

    @Autowired
    protected LicenseManager<ServiceNowLicenseData> licenseManager;

    @Autowired
    protected ValidatorProvider validatorProvider;

    @Autowired
    protected DatabaseValidatorProvider databaseValidator;

    @Autowired
    protected ServiceNowValidatorProvider serviceNowValidator;

    @Autowired
    protected SecurityRealmValidatorProvider securityRealmValidator;

    @Autowired
    private WizardSession wizardSession;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    protected ProductAccess productAccess;

    @ModelAttribute
    public void initParameters(@RequestParam Map<String, String> requestParams) {
        // Only the presence of the key matters, so a sessionExpired parameter with an empty value
        // still adds the message.
        if (requestParams.containsKey("sessionExpired")) {
            MessageContextHolder.getMessageContext().addInfo("application.wizard.sessionExpired", new Object[0]);
        }
    }

    public WizardDataStore getWizardDataStore() {
        return wizardSession.getDataStore();
    }

    /**
     * Works on a copy of the stored form, so edits made while rendering or binding do not reach
     * the session until the caller stores the result. With nothing stored, the protocol defaults
     * to the configured value or https, and the port to the configured value or null.
     */
    protected ServiceNowForm createServiceNowForm() {
        ServiceNowForm serviceNowForm = new ServiceNowForm();
        if (wizardSession.getDataStore().getServiceNowForm() != null) {
            serviceNowForm = wizardSession.getDataStore().getServiceNowForm().copy();
        } else {
            serviceNowForm.setProtocol(propertiesAccessor.getProperty("wizard.defaults.serviceNow.protocol", "https"));
            serviceNowForm.setPort(propertiesAccessor.getProperty("wizard.defaults.serviceNow.port", Integer.class, null));
        }
        return serviceNowForm;
    }

    protected abstract Page getCurrentPage();

    protected String getRedirectToNextPage() {
        // The flow is positioned at the ServiceNow page, not at getCurrentPage. A null next page
        // sends the user to the application root.
        WizardPageFlow currentPage = new WizardPageFlow(Page.SERVICE_NOW, wizardSession.getDataStore(), productAccess);
        Page nextPage = currentPage.getNext();
        if (nextPage == null) {
            return "redirect:/";
        }
        return "redirect:" + nextPage.getUrl();
    }

    protected List<PageWrapper> getPages() {
        List<PageWrapper> pageWrappers = new ArrayList<>();
        for (Page page : Page.values()) {
            PageWrapper wrapper = new PageWrapper(page, messageSourceAccessor.getMessage(page.getRbKey()), URL_RELATIVE_PREFIX);
            pageWrappers.add(wrapper);
        }
        // The flow is built here only to read the license key kept in the data store. A
        // backup-only license drops the data endpoints page from the list, so the navigation does
        // not offer it.
        var wizardPageFlow = new WizardPageFlow(getCurrentPage(), wizardSession.getDataStore(), productAccess);
        if (productAccess.supportsOnlyBackup(wizardPageFlow.getLicenseKeyFromWizardDataStore())) {
            pageWrappers.removeIf(wrapper -> wrapper.getPage() == Page.DATA_ENDPOINTS);
        }
        return pageWrappers;
    }

    protected String getCurrentPageName() {
        return messageSourceAccessor.getMessage(getCurrentPage().getRbKey());
    }

}
