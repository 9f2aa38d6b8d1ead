package com.lordeTia.web.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.web.settings.SecurityRealmForm;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * Saving the security realm (POST /settings/user/securityRealm?action=save), validated by the controller with its
 * validator bean of lordeTia-validators.xml: the SSO identity provider's metadata address must answer; metadata
 * pasted as XML is taken as it is.
 */
class SecurityRealmControllerTest {

    @Test
    void ssoMetadataAddressThatDoesNotAnswerIsRefusedPastedMetadataIsTaken() throws Exception {
        GenericApplicationContext parent = new GenericApplicationContext();
        parent.registerBean("propertiesAccessor", PropertiesAccessorImpl.class, () -> new PropertiesAccessorImpl(new MockEnvironment()));
        parent.refresh();
        try (GenericXmlApplicationContext validators = new GenericXmlApplicationContext()) {
            validators.setParent(parent);
            validators.load("classpath:lordeTia-validators.xml");
            validators.refresh();
            SecurityRealmController controller = new SecurityRealmController();
            ReflectionTestUtils.setField(controller, "validationApplicationContext", validators);
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            SecurityRealmForm form = new SecurityRealmForm();
            form.setSecurityRealm(SecurityRealm.SSO);
            form.getSso().setIdpMetadata("http://127.0.0.1:" + closedPort + "/metadata.xml");

            BeanPropertyBindingResult errors = new BeanPropertyBindingResult(form, "securityRealmForm");
            ReflectionTestUtils.invokeMethod(controller, "validate", form, errors);
            assertEquals("validation.idpMetadataUrl.message", errors.getFieldError("sso.idpMetadata").getCode());

            form.getSso().setIdpMetadata("<EntityDescriptor entityID=\"idp\"/>");
            errors = new BeanPropertyBindingResult(form, "securityRealmForm");
            ReflectionTestUtils.invokeMethod(controller, "validate", form, errors);
            assertFalse(errors.hasErrors(), errors.toString());
        } finally {
            parent.close();
        }
    }
}
