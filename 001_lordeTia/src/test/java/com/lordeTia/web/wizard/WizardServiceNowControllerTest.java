package com.lordeTia.web.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lordeTia.licenseManager.verificator.LicenseManager;
import com.lordeTia.service.features.FeaturesImpl;
import com.lordeTia.service.features.ProductAccessImpl;
import com.lordeTia.service.validation.SpringContextValidatorProvider;
import com.lordeTia.web.settings.ServiceNowControllerUtils;
import com.lordeTia.web.wizard.form.LicenseForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.validation.ServiceNowValidatorProvider;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.validation.BeanPropertyBindingResult;

class WizardServiceNowControllerTest {

    @Test
    void theServiceNowStepRejectsAnEmptyHostAndStoresAFullFormAfterARefusedLicenceKey() {
        try (GenericXmlApplicationContext validators = new GenericXmlApplicationContext("classpath:lordeTia-validators.xml")) {
            SpringContextValidatorProvider validatorProvider = new SpringContextValidatorProvider();
            ReflectionTestUtils.setField(validatorProvider, "applicationContext", validators);
            ServiceNowValidatorProvider serviceNowValidator = new ServiceNowValidatorProvider();
            ReflectionTestUtils.setField(serviceNowValidator, "validatorProvider", validatorProvider);
            // the licence step stored a key that the licence manager refuses; the wizard goes on with it unverified
            FeaturesImpl features = new FeaturesImpl();
            ReflectionTestUtils.setField(features, "licenseManager", new LicenseManager<>());
            WizardSession wizardSession = new WizardSession(new MockHttpSession());
            LicenseForm licenseForm = new LicenseForm();
            licenseForm.setLicenseKey("ABC-123");
            wizardSession.getDataStore().setLicenseForm(licenseForm);
            StaticMessageSource messages = new StaticMessageSource();
            messages.setUseCodeAsDefaultMessage(true);

            WizardServiceNowController controller = new WizardServiceNowController(new ServiceNowControllerUtils());
            ReflectionTestUtils.setField(controller, "serviceNowValidator", serviceNowValidator);
            ReflectionTestUtils.setField(controller, "wizardSession", wizardSession);
            ReflectionTestUtils.setField(controller, "productAccess", new ProductAccessImpl(features));
            ReflectionTestUtils.setField(controller, "messageSourceAccessor", new MessageSourceAccessor(messages));

            ServiceNowForm withoutHost = serviceNowForm();
            withoutHost.setInstance(null);
            BeanPropertyBindingResult errors = new BeanPropertyBindingResult(withoutHost, "serviceNowForm");
            assertEquals("wizard.serviceNow", controller.nextPage(withoutHost, errors, new ExtendedModelMap()));
            assertEquals("validation.required.message", errors.getFieldError("instance").getCode());
            assertNull(wizardSession.getDataStore().getServiceNowForm());

            ServiceNowForm full = serviceNowForm();
            assertEquals("redirect:/wizard/dataEndpoints",
                    controller.nextPage(full, new BeanPropertyBindingResult(full, "serviceNowForm"), new ExtendedModelMap()));
            assertEquals("dev1.service-now.com", wizardSession.getDataStore().getServiceNowForm().getInstance());
        }
    }

    private static ServiceNowForm serviceNowForm() {
        ServiceNowForm form = new ServiceNowForm();
        form.setProtocol("https");
        form.setInstance(" https://dev1.service-now.com/ ");
        form.setApiType(ApiType.REST);
        form.setAuthType(AuthType.BASIC);
        form.setUsername("admin");
        form.setPassword("admin");
        return form;
    }
}
