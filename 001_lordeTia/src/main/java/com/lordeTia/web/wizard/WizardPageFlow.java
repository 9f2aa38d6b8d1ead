/*
 * Defines the wizard's pages and the order in which they run. A WizardPageFlow is built for a
 * single current page and answers getNext. Only the step after SERVICE_NOW depends on data: it
 * skips DATA_ENDPOINTS when the license key stored in the wizard supports only backup. Page maps
 * each step to its URL and message key, and PageWrapper pairs a page with display text and a URL
 * prefix.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.service.features.ProductAccess;

public class WizardPageFlow {
    private final Page currentPage;
    private final WizardDataStore wizardDataStore;
    private final ProductAccess productAccess;

    public WizardPageFlow(Page currentPage, WizardDataStore wizardDataStore, ProductAccess productAccess) {
        this.currentPage = currentPage;
        this.wizardDataStore = wizardDataStore;
        this.productAccess = productAccess;
    }

    public Page getNext() {
        // REVIEW has no successor and falls to the default, so callers get null there. For
        // example, LICENSE leads to SERVICE_NOW, which leads to FILE_ENDPOINTS for a backup-only
        // key.
        switch (currentPage) {
            case LICENSE: return Page.SERVICE_NOW;
            case SERVICE_NOW: {
                // The key is null when no license form is stored; supportsOnlyBackup then receives
                // null.
                if (productAccess.supportsOnlyBackup(getLicenseKeyFromWizardDataStore())) {
                    return Page.FILE_ENDPOINTS;
                } else {
                    return Page.DATA_ENDPOINTS;
                }
            }
            case DATA_ENDPOINTS: return Page.FILE_ENDPOINTS;
            case FILE_ENDPOINTS: return Page.NOTIFICATIONS;
            case NOTIFICATIONS: return Page.USER;
            case USER: return Page.REVIEW;
            default: return null;
        }
    }

    public String getLicenseKeyFromWizardDataStore() {
        if (wizardDataStore.getLicenseForm() != null) {
            return wizardDataStore.getLicenseForm().getLicenseKey();
        }
        return null;
    }

    public enum Page implements LocalizedEnum {
        LICENSE("/wizard/license", "license"),
        SERVICE_NOW("/wizard/serviceNow", "serviceNow"),
        DATA_ENDPOINTS("/wizard/dataEndpoints", "dataEndpoints"),
        FILE_ENDPOINTS("/wizard/fileEndpoints", "fileEndpoints"),
        NOTIFICATIONS("/wizard/notification", "notification"),
        USER("/wizard/user", "user"),
        REVIEW("/wizard/review", "review");

        private static final String KEY_PREFIX = "application.wizard.";

        private final String url;
        private final String rbKey;
        /**
         * Mutable state on an enum constant: a value set through setDisplayValue is seen by every
         * user of that constant until the next call overwrites it.
         */
        private String displayValue;

        Page(String url, String rbKey) {
            this.url = url;
            this.rbKey = rbKey;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String getRbKey() {
            // Builds the message key from the prefix and the page key; FILE_ENDPOINTS yields
            // "application.wizard.fileEndpoints.title".
            return KEY_PREFIX + rbKey + ".title";
        }

        @Override
        public void setDisplayValue(String displayValue) {
            this.displayValue = displayValue;
        }

        @Override
        public String getDisplayValue() {
            return displayValue;
        }

        @Override
        public String getEnumName() {
            return name();
        }
    }

    public static class PageWrapper {
        private final Page page;
        private final String displayValue;
        private final String urlPrefix;

        public PageWrapper(Page page, String displayValue, String urlPrefix) {
            this.page = page;
            this.displayValue = displayValue;
            this.urlPrefix = urlPrefix;
        }

        public Page getPage() {
            return page;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        public String getUrlPrefix() {
            return urlPrefix;
        }

        public String getUrl() {
            // The prefix is prepended as given; with "/app", LICENSE yields "/app/wizard/license".
            return urlPrefix + page.getUrl();
        }
    }
}
