/*
 * Supplies the SAML settings. Every getter builds its settings object when called, reading plain
 * properties through propertiesAccessor, cluster-wide values (entity id, signing and encryption
 * key aliases and their passwords) through configService, and base URLs from baseUrlProvider. The
 * fields hold only collaborators, so no setting is cached here. The keystore file is checked once
 * at startup through init and again on each getKeystore call; if the file at the configured path
 * is missing, the bundled default keystore is copied there.
 */
package com.lordeTia.security.sso;

import com.google.common.collect.Maps;
import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.IdentityProviderMetadata;
import com.lordeTia.auth.provider.saml.spi.KeystoreProperties;
import com.lordeTia.auth.provider.saml.spi.Logging;
import com.lordeTia.auth.provider.saml.spi.LoginLogoutCallback;
import com.lordeTia.auth.provider.saml.spi.LoginLogoutHandler;
import com.lordeTia.auth.provider.saml.spi.Proxy;
import com.lordeTia.auth.provider.saml.spi.RelyingPartyMetadata;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.auth.provider.saml.spi.SamlUrls;
import com.lordeTia.auth.provider.saml.spi.SignatureAlgorithm;
import com.lordeTia.config.ClusteredKeyPrefix;
import com.lordeTia.config.ClusteredValue;
import com.lordeTia.security.roles.RolesSource;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.BaseUrlProvider;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.util.ResourceUtils;

/**
 * Implementation of samlProperties that always uses "fresh" SpringEnvironment properties.
 *
 */
public class AlwaysFreshEnvironmentSamlProperties implements SamlProperties {

    /**
     * These four URL defaults are used by getEnvProp when the matching property is missing or
     * empty.
     */
    private static final String DEFAULT_LOGIN_SUCCESS_URL = "/";

    private static final String DEFAULT_LOGIN_FAILURE_URL = "/login";

    private static final String DEFAULT_LOGOUT_SUCCESS_URL = "/";

    private static final String DEFAULT_LOGOUT_FAILURE_URL = "/login";

    /**
     * The classpath keystore that initKeystoreFile copies to the configured path when no file
     * exists there yet.
     */
    public static final String DEFAULT_KEYSTORE_LOCATION = "classpath:security/sso/samlKeystore.jks";

    private final PropertiesAccessor propertiesAccessor;

    private final BaseUrlProvider baseUrlProvider;

    private final RequestCache requestCache;

    private final LoginLogoutCallback auditLoginLogoutCallback;

    private final ConfigService configService;

    private final ProxyCreator proxyCreator;

    @Autowired
    public AlwaysFreshEnvironmentSamlProperties(PropertiesAccessor propertiesAccessor,
                                                BaseUrlProvider baseUrlProvider,
                                                RequestCache urlRequestCache,
                                                LoginLogoutCallback auditLoginLogoutCallback,
                                                ConfigService configService) {
        this.propertiesAccessor = propertiesAccessor;
        this.baseUrlProvider = baseUrlProvider;
        this.requestCache = urlRequestCache;
        this.auditLoginLogoutCallback = auditLoginLogoutCallback;
        this.configService = configService;
        // ProxyCreator is built once, here, from the same properties accessor, and getProxy hands
        // its work to it.
        this.proxyCreator = new ProxyCreator(propertiesAccessor);
    }

    @Override
    public IdentityProvider getIdentityProvider() {
        // The metadata refresh interval falls back to 3600 seconds, one hour, when the property is
        // not set.
        return new IdentityProvider(
                propertiesAccessor.getProperty("lordeTia.auth.sso.idp.xmlMetadata"),
                propertiesAccessor.getProperty("lordeTia.auth.sso.idp.xmlMetadata.refreshIntervalInSeconds",
                        Integer.class, 3600)
        );
    }

    @Override
    public IdentityProviderMetadata identityProviderMetaData() {
        Map<String, Object> props = Maps.newHashMapWithExpectedSize(3);
        // The entity id is a cluster-wide value from configService, while the base URL comes from
        // baseUrlProvider at the time of the call.
        props.put("entityId", ClusteredValue.fromClusteredKeyPrefix(configService, SsoPropertyName.METADATA_ENTITY_ID).get());
        props.put("entityBaseURL", baseUrlProvider.getValue());
        props.put("wantAssertionSigned", propertiesAccessor.getProperty("lordeTia.auth.sso.metadata.wantAssertionSigned", Boolean.class));
        return new IdentityProviderMetadata(props);
    }

    @Override
    public RelyingPartyMetadata relyingPartyMetaData() {
        // A null or empty key alias becomes null in RelyingPartyMetadata, so an empty cluster
        // value means that key is not set.
        String signingKey = ClusteredValue.fromClusteredKeyPrefix(configService,
                SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY).get();
        String encryptionKey = ClusteredValue.fromClusteredKeyPrefix(configService,
                SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY).get();

        // signMetadata defaults to "true". Boolean.parseBoolean returns true only for "true" in
        // any letter case, so a value such as "yes" turns signing off.
        return new RelyingPartyMetadata(
                Boolean.parseBoolean(propertiesAccessor.getProperty("lordeTia.auth.sso.extendedMetadata.signMetadata", "true")),
                signingKey == null || signingKey.isEmpty() ? null : signingKey,
                encryptionKey == null || encryptionKey.isEmpty() ? null : encryptionKey
        );
    }

    @Override
    public KeystoreProperties getKeystore() {
        // The keystore file must exist before its path is handed out; initKeystoreFile throws
        // LordeTiaException if it cannot be found or created.
        this.initKeystoreFile();
        // Maps each key alias to its password. The order of the steps below matters, because a
        // later put for the same alias replaces an earlier one: the deprecated default first, then
        // the current default, then the signing key, then the encryption key.
        Map<String, char[]> passwordsForKeys = Maps.newHashMapWithExpectedSize(4);

        String defaultKey = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.keystore.defaultKey");

        String deprecatedDefaultKey = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.keystore.defaultKey.deprecated");
        putDefaultPassword(passwordsForKeys, deprecatedDefaultKey,
                "lordeTia.auth.sso.saml.keystore.defaultKeyPassword.deprecated");

        putDefaultPassword(passwordsForKeys, defaultKey,
                "lordeTia.auth.sso.saml.keystore.defaultKeyPassword");

        putPasswordsForKeys(passwordsForKeys, SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY,
                SsoPropertyName.EXTENDED_METADATA_SIGNING_KEY_PASSWORD);
        putPasswordsForKeys(passwordsForKeys, SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY,
                SsoPropertyName.EXTENDED_METADATA_ENCRYPTION_KEY_PASSWORD);
        // A missing keystore password becomes an empty char array, never null.
        String keystorePassword = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.keystore.password");
        return new KeystoreProperties(
                propertiesAccessor.getProperty("lordeTia.auth.sso.saml.keystore.path"),
                keystorePassword != null ? keystorePassword.toCharArray() : new char[0],
                passwordsForKeys,
                defaultKey
        );
    }

    /**
     * The password is read either way, but an entry is added only when the alias is non-empty. A
     * missing password is stored as an empty array.
     */
    private void putDefaultPassword(Map<String, char[]> passwords, String key, String passwordProperty) {
        String password = propertiesAccessor.getProperty(passwordProperty);
        if (key != null && !key.isEmpty()) {
            passwords.put(key, password != null ? password.toCharArray() : new char[0]);
        }
    }

    /**
     * Adds the password for a cluster-configured key alias. The cluster password wins when it is
     * non-empty; otherwise a password already stored for that alias by the default-key steps is
     * kept, and failing that an empty array is used. Example: the default key is "a" with password
     * "p", the signing alias is also "a" and the cluster password is empty, so "a" keeps "p".
     */
    private void putPasswordsForKeys(Map<String, char[]> passwordsForKeys,
                                     ClusteredKeyPrefix keyPrefix, ClusteredKeyPrefix passwordKeyPrefix) {
        ClusteredValue key = ClusteredValue.fromClusteredKeyPrefix(configService, keyPrefix);
        ClusteredValue password = ClusteredValue.fromClusteredKeyPrefix(configService, passwordKeyPrefix);
        // The emptiness check uses key.toString(), while the map uses key.get() as the alias.
        if (!key.toString().isEmpty()) {
            char[] defaultPassword = passwordsForKeys.get(key.get());
            defaultPassword = defaultPassword != null && defaultPassword.length > 0 ? defaultPassword : new char[0];
            char[] passwordToSet = password.get() != null && !password.get().isEmpty() ?
                    password.get().toCharArray() : defaultPassword;
            passwordsForKeys.put(key.get(), passwordToSet);
        }
    }

    /**
     * The path is resolved with Spring's resource loader. getFile throws when the resource has no
     * file-system form, such as an entry inside a jar, and that is rethrown as
     * LordeTiaException.
     */
    private void initKeystoreFile() {
        String keystorePath = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.keystore.path");
        File keystoreFile;
        try {
            // A file: URL resolves to a file-system path even when the file does not exist yet,
            // which is what lets the copy below create it.
            keystoreFile = new DefaultResourceLoader().getResource(keystorePath).getFile();
        } catch (IOException e) {
            throw new LordeTiaException("Failed to load " + keystorePath, e);
        }
        // An existing keystore is never overwritten. Only a missing one is filled with the
        // default, and commons-io creates any missing parent directories during the copy.
        if (!keystoreFile.exists()) {
            //copy default keystore
            try {
                URL defaultKeystoreUrl = ResourceUtils.getURL(DEFAULT_KEYSTORE_LOCATION);
                FileUtils.copyURLToFile(defaultKeystoreUrl, keystoreFile);
            } catch (FileNotFoundException e) {
                throw new LordeTiaException("File not found: " + DEFAULT_KEYSTORE_LOCATION);
            } catch (IOException e) {
                throw new LordeTiaException("Failed to copy keystore: " + DEFAULT_KEYSTORE_LOCATION);
            }
        }
    }

    @Override
    public SamlUrls getSamlUrls() {
        // The base URL plus five configured SAML endpoint paths, each passed on as read, with no
        // defaults applied here.
        return new SamlUrls( baseUrlProvider.getValue(),
                propertiesAccessor.getProperty("lordeTia.auth.sso.saml.urls.login"),
                propertiesAccessor.getProperty("lordeTia.auth.sso.saml.urls.logout"),
                propertiesAccessor.getProperty("lordeTia.auth.sso.saml.urls.singleLogout"),
                propertiesAccessor.getProperty("lordeTia.auth.sso.saml.urls.metadata"),
                propertiesAccessor.getProperty("lordeTia.auth.sso.saml.urls.sso")
        );
    }

    @Override
    public RoleAttributes getRoleAttributes() {
        String attributeName = propertiesAccessor.getProperty("lordeTia.auth.sso.role.responseAttributeName");
        // Enum.valueOf throws for a missing or unknown source name. Roles are loaded from the
        // identity provider only for EXTERNAL_SYSTEM; SNOW_MIRROR gives false.
        boolean loadRolesFromIdp = RolesSource.valueOf(propertiesAccessor.getProperty("lordeTia.auth.sso.role.source"))
                == RolesSource.EXTERNAL_SYSTEM;
        return RoleAttributes.create(attributeName, loadRolesFromIdp);
    }

    @Override
    public LoginLogoutHandler getLoginLogoutHandler() {
        // Each URL falls back to its default when the property is missing or empty. The injected
        // request cache and audit callback are passed along unchanged.
        return new LoginLogoutHandler.Builder()
                .setLoginSuccessUrl(getEnvProp("lordeTia.auth.sso.saml.loginLogoutHandler.loginSuccessUrl", DEFAULT_LOGIN_SUCCESS_URL))
                .setLoginFailureUrl(getEnvProp("lordeTia.auth.sso.saml.loginLogoutHandler.loginFailureUrl", DEFAULT_LOGIN_FAILURE_URL))
                .setLogoutSuccessUrl(getEnvProp("lordeTia.auth.sso.saml.loginLogoutHandler.logoutSuccessUrl", DEFAULT_LOGOUT_SUCCESS_URL))
                .setLogoutFailureUrl(getEnvProp("lordeTia.auth.sso.saml.loginLogoutHandler.logoutFailureUrl", DEFAULT_LOGOUT_FAILURE_URL))
                .setRequestCache(requestCache)
                .setLoginLogoutCallback(auditLoginLogoutCallback)
                .build();
    }

    @Override
    public Logging getLogging() {
        // Enum.valueOf means the property must hold the exact name of a SamlMessagesLogging
        // constant.
        return new Logging(Logging.SamlMessagesLogging.valueOf(propertiesAccessor.getProperty("lordeTia.auth.sso.logging.samlMessages")));
    }

    @Override
    public WebSSOProfileOptions getWebSSOProfileOptions() {
        Boolean forceAuthn = propertiesAccessor.getProperty("lordeTia.auth.sso.webSSOProfileOptions.forceAuthn", Boolean.class);
        Integer responseSkew = propertiesAccessor.getProperty("lordeTia.auth.sso.webSSOProfileOptions.responseSkew", Integer.class);
        Integer maxAssertionTime = propertiesAccessor.getProperty("lordeTia.auth.sso.webSSOProfileOptions.maxAssertionTime", Integer.class);
        // The constructor takes responseSkew, maxAssertionTime and forceAuthn in that order, which
        // differs from the order the values are read above.
        return new WebSSOProfileOptions(responseSkew, maxAssertionTime, forceAuthn);
    }

    @Override
    public Proxy getProxy() {
        return proxyCreator.getProxy();
    }

    @Override
    public SignatureAlgorithm getSignatureAlgorithm() {
        // SHA256 is used when no algorithm is configured. The method name, method URI and digest
        // URI are passed on to SignatureAlgorithm.get as read.
        SignatureAlgorithm.AlgorithmName signatureAlgorithm = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.signature.algorithm",
                SignatureAlgorithm.AlgorithmName.class, SignatureAlgorithm.AlgorithmName.SHA256);
        String methodName = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.signature.methodName");
        String methodUri = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.signature.methodUri");
        String referenceDigestUri = propertiesAccessor.getProperty("lordeTia.auth.sso.saml.signature.referenceDigestUri");
        return SignatureAlgorithm.get(signatureAlgorithm, methodName, methodUri, referenceDigestUri);
    }

    /**
     * An empty value counts as missing. For example, a loginFailureUrl set to "" gives "/login".
     */
    private String getEnvProp(String propertyName, String defaultValue) {
        String value = propertiesAccessor.getProperty(propertyName);
        if (value == null || "".equals(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Runs the keystore check when the bean is created, so a missing or unloadable keystore shows
     * up at startup rather than on the first SSO request.
     */
    @PostConstruct
    public void init(){
        this.initKeystoreFile();
    }
}
