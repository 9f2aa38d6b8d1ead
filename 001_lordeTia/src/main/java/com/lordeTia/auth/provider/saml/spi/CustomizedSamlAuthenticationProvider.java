package com.lordeTia.auth.provider.saml.spi;

/**
 * Marks the provider that turns a successful SAML log-in into a LordeTia log-in; the SAML
 * authentication manager delegates to it.
 */
public interface CustomizedSamlAuthenticationProvider {
}
