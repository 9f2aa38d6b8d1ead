/*
 * Calls WizardServiceNowController.nextPage directly. The validators come from
 * lordeTia-validators.xml, loaded under a parent context that holds a real LicenseServiceImpl and
 * a mocked ConfigService. A WizardSession wraps a MockHttpSession, whose request is bound to the
 * thread. A form without an instance is refused and nothing is stored. A full form using the
 * performance API then passes even though the stored licence key is refused, and its instance is
 * stored reduced to the bare host.
 */
package com.lordeTia.web.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;

import com.lordeTia.licenseManager.verificator.LicenseManager;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.features.FeaturesImpl;
import com.lordeTia.service.license.LicenseServiceImpl;
import com.lordeTia.service.features.ProductAccessImpl;
import com.lordeTia.service.validation.SpringContextValidatorProvider;
import com.lordeTia.web.settings.ServiceNowControllerUtils;
import com.lordeTia.web.wizard.form.LicenseForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.validation.ServiceNowValidatorProvider;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class WizardServiceNowControllerTest {

    @Test
    void theServiceNowStepRejectsAnEmptyHostAndStoresAFullFormAfterARefusedLicenceKey() {
        // the licence check of the performance API reads the refused key's type (none) through the licence manager
        LicenseServiceImpl licenseService = new LicenseServiceImpl();
        // A LicenseManager with no further setup, created through the diamond.
        ReflectionTestUtils.setField(licenseService, "licenseManager", new LicenseManager<>());
        GenericApplicationContext parent = new GenericApplicationContext();
        // Both beans are registered by class, with no explicit bean name.
        parent.registerBean(LicenseServiceImpl.class, () -> licenseService);
        parent.registerBean(ConfigService.class, () -> mock(ConfigService.class));
        parent.refresh();
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        // The request carrying the session must be bound before the controller runs. finally
        // unbinds it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try (GenericXmlApplicationContext validators = new GenericXmlApplicationContext()) {
            validators.setParent(parent);
            validators.load("classpath:lordeTia-validators.xml");
            validators.refresh();
            SpringContextValidatorProvider validatorProvider = new SpringContextValidatorProvider();
            ReflectionTestUtils.setField(validatorProvider, "applicationContext", validators);
            ServiceNowValidatorProvider serviceNowValidator = new ServiceNowValidatorProvider();
            ReflectionTestUtils.setField(serviceNowValidator, "validatorProvider", validatorProvider);
            // the licence step stored a key that the licence manager refuses; the wizard goes on with it unverified
            FeaturesImpl features = new FeaturesImpl();
            ReflectionTestUtils.setField(features, "licenseManager", new LicenseManager<>());
            // The wizard session wraps the same MockHttpSession, so its data store lives in that
            // session.
            WizardSession wizardSession = new WizardSession(session);
            LicenseForm licenseForm = new LicenseForm();
            licenseForm.setLicenseKey("ABC-123");
            wizardSession.getDataStore().setLicenseForm(licenseForm);
            StaticMessageSource messages = new StaticMessageSource();
            // With this flag, a lookup of an unknown message code returns the code itself instead
            // of throwing NoSuchMessageException.
            messages.setUseCodeAsDefaultMessage(true);

            // ServiceNowControllerUtils comes in through the constructor, and the other
            // collaborators are set by reflection.
            WizardServiceNowController controller = new WizardServiceNowController(new ServiceNowControllerUtils());
            ReflectionTestUtils.setField(controller, "serviceNowValidator", serviceNowValidator);
            ReflectionTestUtils.setField(controller, "wizardSession", wizardSession);
            ReflectionTestUtils.setField(controller, "productAccess", new ProductAccessImpl(features));
            ReflectionTestUtils.setField(controller, "messageSourceAccessor", new MessageSourceAccessor(messages));

            ServiceNowForm withoutHost = serviceNowForm();
            // With a null instance the controller stays on "wizard.serviceNow", puts a required
            // error on instance and stores no form.
            withoutHost.setInstance(null);
            BeanPropertyBindingResult errors = new BeanPropertyBindingResult(withoutHost, "serviceNowForm");
            assertEquals("wizard.serviceNow", controller.nextPage(withoutHost, errors, new ExtendedModelMap()));
            assertEquals("validation.required.message", errors.getFieldError("instance").getCode());
            assertNull(wizardSession.getDataStore().getServiceNowForm());

            // with no licence type known, the performance API is let through
            ServiceNowForm full = serviceNowForm();
            full.setApiType(ApiType.PERFORMANCE);
            // The full form moves on to the data endpoints step.
            assertEquals("redirect:/wizard/dataEndpoints",
                    controller.nextPage(full, new BeanPropertyBindingResult(full, "serviceNowForm"), new ExtendedModelMap()));
            assertEquals("dev1.service-now.com", wizardSession.getDataStore().getServiceNowForm().getInstance());
        } finally {
            RequestContextHolder.resetRequestAttributes();
            // try-with-resources has already closed the validator context by this point, so the
            // parent closes after its child.
            parent.close();
        }
    }

    /**
     * The instance carries surrounding spaces, a scheme and a trailing slash, so the stored value
     * shows what is trimmed away. The protocol is https, with REST and BASIC authentication.
     */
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
