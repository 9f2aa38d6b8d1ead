/*
 * Form for the ServiceNow settings, reusing the fields of GenericServiceNowForm.
 */
package com.lordeTia.web.wizard.form;

import com.lordeTia.web.settings.form.GenericServiceNowForm;

public class ServiceNowForm extends GenericServiceNowForm {
    public ServiceNowForm copy() {
        ServiceNowForm newForm = new ServiceNowForm();
        // The inherited copyTo fills the fresh instance.
        copyTo(newForm);
        return newForm;
    }
}
