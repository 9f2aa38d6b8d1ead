/*
 * Supplies every SAML setting as a small value object. The registration repository reads it again
 * on each rebuild, while the filter beans read it once, when they are created.
 */
package com.lordeTia.auth.provider.saml.spi;

import com.lordeTia.security.sso.RoleAttributes;
import com.lordeTia.security.sso.WebSSOProfileOptions;

/**
 * The SAML single sign-on settings of the service provider.
 */
public interface SamlProperties {

    IdentityProvider getIdentityProvider();

    IdentityProviderMetadata identityProviderMetaData();

    RelyingPartyMetadata relyingPartyMetaData();

    KeystoreProperties getKeystore();

    SamlUrls getSamlUrls();

    RoleAttributes getRoleAttributes();

    LoginLogoutHandler getLoginLogoutHandler();

    Logging getLogging();

    WebSSOProfileOptions getWebSSOProfileOptions();

    Proxy getProxy();

    SignatureAlgorithm getSignatureAlgorithm();
}
