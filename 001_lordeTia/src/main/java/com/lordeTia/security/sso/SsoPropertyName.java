/*
 * Keeps the configuration property names for SSO as public constants, each either a plain String
 * or a ClusteredKeyPrefix. getAllPropertyNames uses reflection to collect every one of them into a
 * single list of names. It skips the class's own logger and turns each prefix into a name through
 * ClusteredKey.getName. SsoSecurityRealmUpdater builds the entity ID and key names the same way,
 * so the names it writes can appear in that list.
 */
package com.lordeTia.security.sso;

import com.lordeTia.config.ClusteredKey;
import com.lordeTia.config.ClusteredKeyPrefix;
import com.lordeTia.service.LordeTiaException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoPropertyName {

    /**
     * The logger is itself a static final field of this class, so the reflection loop has to
     * recognise it and leave it out of the result.
     */
    private static final Logger logger = LoggerFactory.getLogger(SsoPropertyName.class);

    public static final String IDP_XML_METADATA = "lordeTia.auth.sso.idp.xmlMetadata";
    public static final String IDP_XML_METADATA_REFRESH_INTERVAL_IN_SECONDS = "lordeTia.auth.sso.idp.xmlMetadata.refreshIntervalInSeconds";
    /**
     * A ClusteredKeyPrefix is not a property name by itself; callers get the name by passing it to
     * ClusteredKey.getName, as getAllPropertyNames and SsoSecurityRealmUpdater both do.
     */
    public static final ClusteredKeyPrefix METADATA_ENTITY_ID = new ClusteredKeyPrefix("lordeTia.auth.sso.metadata.entityId");
    public static final String METADATA_ENTITY_BASE_URL = "lordeTia.auth.sso.metadata.entityBaseURL";
    public static final String METADATA_WANT_REQUEST_SIGNED = "lordeTia.auth.sso.metadata.requestSigned";
    public static final String METADATA_WANT_ASSERTION_SIGNED = "lordeTia.auth.sso.metadata.wantAssertionSigned";
    public static final String EXTENDED_METADATA_SIGN_METADATA = "lordeTia.auth.sso.extendedMetadata.signMetadata";
    public static final ClusteredKeyPrefix EXTENDED_METADATA_SIGNING_KEY = new ClusteredKeyPrefix("lordeTia.auth.sso.extendedMetadata.signingKey");
    public static final ClusteredKeyPrefix EXTENDED_METADATA_ENCRYPTION_KEY = new ClusteredKeyPrefix("lordeTia.auth.sso.extendedMetadata.encryptionKey");
    public static final ClusteredKeyPrefix EXTENDED_METADATA_SIGNING_KEY_PASSWORD = new ClusteredKeyPrefix("lordeTia.auth.sso.extendedMetadata.signingKeyPassword");
    public static final ClusteredKeyPrefix EXTENDED_METADATA_ENCRYPTION_KEY_PASSWORD = new ClusteredKeyPrefix("lordeTia.auth.sso.extendedMetadata.encryptionKeyPassword");
    public static final String ROLE_ATTRIBUTE_NAME = "lordeTia.auth.sso.role.responseAttributeName";
    public static final String ROLE_SOURCE = "lordeTia.auth.sso.role.source";
    public static final String FORCE_AUTHN = "lordeTia.auth.sso.webSSOProfileOptions.forceAuthn";
    public static final String KEYSTORE_PATH = "lordeTia.auth.sso.saml.keystore.path";
    public static final String KEYSTORE_PASSWORD = "lordeTia.auth.sso.saml.keystore.password";
    public static final String KEYSTORE_DEFAULT_KEY = "lordeTia.auth.sso.saml.keystore.defaultKey";
    public static final String KEYSTORE_DEFAULT_KEY_PASSWORD = "lordeTia.auth.sso.saml.keystore.defaultKeyPassword";
    public static final String KEYSTORE_DEPRECATED_DEFAULT_KEY = "lordeTia.auth.sso.saml.keystore.defaultKey.deprecated";
    public static final String KEYSTORE_DEPRECATED_DEFAULT_KEY_PASSWORD = "lordeTia.auth.sso.saml.keystore.defaultKeyPassword.deprecated";
    public static final String URLS_LOGIN = "lordeTia.auth.sso.saml.urls.login";
    public static final String URLS_LOGOUT = "lordeTia.auth.sso.saml.urls.logout";
    public static final String URLS_SINGLE_LOGOUT = "lordeTia.auth.sso.saml.urls.singleLogout";
    public static final String URLS_METADATA = "lordeTia.auth.sso.saml.urls.metadata";
    public static final String URLS_SSO = "lordeTia.auth.sso.saml.urls.sso";
    public static final String LOGGING_SAML_MESSAGES = "lordeTia.auth.sso.logging.samlMessages";
    public static final String ACCOUNT_REQUIRE_LOCAL_ACCOUNT_TO_LOGIN = "lordeTia.auth.sso.account.requireLocalAccountToLogin";

    /**
     * Every static final field must be a Logger, a ClusteredKeyPrefix or a String; any other type
     * fails the cast and ends in LordeTiaException. The order follows getDeclaredFields, which
     * Java does not guarantee.
     */
    public static Collection<String> getAllPropertyNames() {
        // getDeclaredFields returns the fields declared in this class, including the private
        // logger, and none inherited from a superclass.
        Field[] fields = SsoPropertyName.class.getDeclaredFields();
        // The capacity counts every field, so the list ends up at least one entry smaller than
        // that, because the logger is skipped.
        List<String> names = new ArrayList<>(fields.length);

        for (Field field : fields) {
            int modifiers = field.getModifiers();
            // The static-and-final test keeps only the constants. It is also what lets
            // field.get(null) below work, since a static field needs no instance.
            if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                try {
                    // No setAccessible call is needed because the reflective read happens inside
                    // the class that declares the field, the private logger included.
                    Object value = field.get(null);
                    if (value instanceof Logger) {
                        logger.debug("Ignoring: {}", field.getName());
                    } else if (value instanceof ClusteredKeyPrefix) {
                        logger.debug("Getting value of clustered key prefix: {}", value);
                        // A new constant made as a ClusteredKeyPrefix shows up here under its
                        // resolved name, not under the prefix text.
                        names.add(ClusteredKey.getName((ClusteredKeyPrefix) value));
                    } else {
                        logger.debug("Getting value of key: {}", value);
                        names.add((String) value);
                    }
                } catch (Exception e) {
                    // The first field that cannot be read or cast stops the whole loop, so the
                    // caller gets either the full list or this exception naming that field.
                    throw new LordeTiaException("Failed to get a value of " + field.getName());
                }
            }
        }

        return names;
    }
}
