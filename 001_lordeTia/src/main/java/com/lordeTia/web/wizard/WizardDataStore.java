/*
 * Holds the forms a user fills in across the wizard's pages, with one slot per page plus a shared
 * list of endpoint forms, and can produce a deep copy of itself. Slots that have not been filled
 * stay null.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.LicenseForm;
import com.lordeTia.web.wizard.form.NotificationForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.form.UserForm;

public class WizardDataStore {

    private LicenseForm licenseForm;

    /**
     * Unlike the other slots, this one starts as an empty EndpointForms, so callers can add to its
     * list without a null check.
     */
    private EndpointForms endpointForms = new EndpointForms();

    private NotificationForm notificationForm;

    private ServiceNowForm serviceNowForm;

    private UserForm userForm;

    public LicenseForm getLicenseForm() {
        return licenseForm;
    }

    public void setLicenseForm(LicenseForm licenseForm) {
        this.licenseForm = licenseForm;
    }

    public EndpointForms getEndpointForms() {
        return endpointForms;
    }

    public void setEndpointForms(EndpointForms endpointForms) {
        this.endpointForms = endpointForms;
    }

    public NotificationForm getNotificationForm() {
        return notificationForm;
    }

    public void setNotificationForm(NotificationForm notificationForm) {
        this.notificationForm = notificationForm;
    }

    public ServiceNowForm getServiceNowForm() {
        return serviceNowForm;
    }

    public void setServiceNowForm(ServiceNowForm serviceNowForm) {
        this.serviceNowForm = serviceNowForm;
    }

    public UserForm getUserForm() {
        return userForm;
    }

    public void setUserForm(UserForm userForm) {
        this.userForm = userForm;
    }

    /**
     * Each present form is replaced by its own copy, and endpoint forms are copied one by one into
     * a new list, so later changes to the copy leave this store untouched. Null slots stay null. A
     * null endpointForms leaves the copy with its freshly created, empty EndpointForms.
     */
    public WizardDataStore copy() {
        WizardDataStore wizardDataStore = new WizardDataStore();
        if (licenseForm != null) {
            wizardDataStore.licenseForm = licenseForm.copy();
        }
        if (endpointForms != null) {
            EndpointForms newEndpointForms = new EndpointForms();
            newEndpointForms.setEndpointFormList(
                endpointForms.getEndpointFormList().stream().map(EndpointForm::copy).toList());
            wizardDataStore.endpointForms = newEndpointForms;
        }
        if (notificationForm != null) {
            wizardDataStore.notificationForm = notificationForm.copy();
        }
        if (serviceNowForm != null) {
            wizardDataStore.serviceNowForm = serviceNowForm.copy();
        }
        if (userForm != null) {
            wizardDataStore.userForm = userForm.copy();
        }
        return wizardDataStore;
    }
}
