/*
 * Loads the validator beans from lordeTia-validators.xml and hands them to the validation service
 * through its applicationContext field. It then validates the same incremental view settings
 * twice: without a master table it expects a required error on masterTable, and with one it
 * expects no errors.
 */
package com.lordeTia.service.synchronization.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * The settings of a view synchronization as the settings screens and the configuration test check them, with the
 * validator beans of lordeTia-validators.xml: an incremental view needs its master table.
 */
class SynchronizationValidationServiceImplTest {

    @Test
    void incrementalViewWithoutMasterTableIsRefusedWithOneAccepted() {
        // The try closes the XML context when the test ends.
        try (GenericXmlApplicationContext validators = new GenericXmlApplicationContext("classpath:lordeTia-validators.xml")) {
            SynchronizationValidationServiceImpl service = new SynchronizationValidationServiceImpl();
            // The service finds its validators through this context, set by reflection rather than
            // injected.
            ReflectionTestUtils.setField(service, "applicationContext", validators);
            SynchronizationEntity sync = new SynchronizationEntity();
            sync.setName("v_incident_caller");
            sync.setMirrorTableName("v_incident_caller");
            SynchronizationSettingsForm settings = new SynchronizationSettingsForm();
            settings.setSynchronizationName("v_incident_caller");
            settings.setMirrorTableName("v_incident_caller");
            settings.setSynchronizationType(ViewSynchronizationType.INCREMENTAL);

            // The binding result collects the errors for the settings form under that form's name.
            BeanPropertyBindingResult errors = new BeanPropertyBindingResult(settings, "synchronizationSettingsForm");
            service.validateSynchronization(sync, SnowEntityDefinitionType.VIEW, settings, errors);
            // getFieldError returns the first error on the field. Its code is the message key the
            // screens show.
            assertEquals("validation.required.message", errors.getFieldError("masterTable").getCode());

            settings.setMasterTable("incident");
            // A new binding result, so the first run's error cannot carry over into the second
            // check.
            errors = new BeanPropertyBindingResult(settings, "synchronizationSettingsForm");
            service.validateSynchronization(sync, SnowEntityDefinitionType.VIEW, settings, errors);
            assertFalse(errors.hasErrors(), errors.toString());
        }
    }
}
