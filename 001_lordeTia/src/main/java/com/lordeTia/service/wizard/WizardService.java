package com.lordeTia.service.wizard;

import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.NotificationForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.form.UserForm;

/**
 * Two steps: prepareProperties builds the configuration from the wizard forms, then
 * setupLordeTia applies it together with the user form and the application password.
 */
public interface WizardService {

    /**
     * Prepare the properties for save.
     * @return properties for the save
     */
    ConfigProperties prepareProperties(EndpointForms endpointForms,
                                       ServiceNowForm serviceNowForm,
                                       NotificationForm notificationForm,
                                       UserForm userForm);

    void setupLordeTia(ConfigProperties properties, UserForm userForm, String appPassword);
}
