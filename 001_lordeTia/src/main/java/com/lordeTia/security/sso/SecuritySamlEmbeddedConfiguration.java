/*
 * Defines the SAML authentication chain: an OpenSAML 5 provider whose assertion validation allows
 * a configured clock skew, a CustomizedUserLoadingAuthenticationProvider that wraps it and maps
 * results to LordeTia users, and an AuthenticationManager that forwards to the wrapper. Each bean
 * takes the previous one as a parameter, so the wiring follows the path a login takes.
 */
package com.lordeTia.security.sso;

import com.lordeTia.auth.provider.saml.impl.SamlUserDetailsService;
import com.lordeTia.auth.provider.saml.spi.CustomizedSamlAuthenticationProvider;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.security.ldap.impl.LordeTiaUserDetailsEnhancer;
import com.lordeTia.security.roles.RolesAndPermissionsMapper;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.util.context.BaseUrlProvider;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;

/**
 * Beans used by the embedded SAML implementation.
 */
@Configuration
public class SecuritySamlEmbeddedConfiguration {
    /**
     * The method name gives the bean name samlAuthenticationProvider, the same name
     * SsoEmbeddedContextHolder answers with a no-op provider when its lookup fails.
     */
    @Bean
    public AuthenticationProvider samlAuthenticationProvider(SamlProperties samlProperties) {
        Converter<OpenSaml5AuthenticationProvider.AssertionToken, Saml2ResponseValidatorResult> assertionValidator =
                OpenSaml5AuthenticationProvider.createDefaultAssertionValidatorWithParameters(params -> {
                    // The response skew is read as seconds; for example, a value of 90 lets
                    // assertion time checks tolerate clocks 90 seconds apart.
                    params.put("saml2.ClockSkew", Duration.ofSeconds(samlProperties.getWebSSOProfileOptions().getResponseSkew()));
                });

        OpenSaml5AuthenticationProvider openSamlAuthenticationProvider = new OpenSaml5AuthenticationProvider();
        // The validator set here is the default one built above with the skew parameter added, so
        // the default assertion checks still apply.
        openSamlAuthenticationProvider.setAssertionValidator(assertionValidator);
        return openSamlAuthenticationProvider;
    }

    /**
     * Wraps the OpenSAML provider so that successful logins are mapped to LordeTia users. The
     * create-after-login flag is always the inverse of the require-local-account flag.
     */
    @Bean
    public CustomizedSamlAuthenticationProvider customizedSamlAuthenticationProvider(AuthenticationProvider samlAuthenticationProvider,
                                                                                     RolesAndPermissionsMapper rolesAndPermissionsMapper,
                                                                                     UserService userService,
                                                                                     SsoAuthenticationProviderOptions ssoAuthenticationProviderOptions,
                                                                                     SamlUserDetailsService samlUserDetailsService,
                                                                                     BaseUrlProvider baseUrlProvider) {
        // The create flag goes before the require flag, matching the constructor, and a new
        // LordeTiaUserDetailsEnhancer is built for this provider.
        return new CustomizedUserLoadingAuthenticationProvider(
                rolesAndPermissionsMapper,
                userService,
                new LordeTiaUserDetailsEnhancer(),
                samlUserDetailsService,
                samlAuthenticationProvider,
                ssoAuthenticationProviderOptions.isCreateLocalAccountAfterLogin(),
                ssoAuthenticationProviderOptions.isLocalAccountRequiredToLogin(),
                baseUrlProvider);
    }

    @Bean
    public AuthenticationManager samlAuthenticationManager(CustomizedSamlAuthenticationProvider customizedSamlAuthenticationProvider) {
        // The manager is a method reference that calls authenticate directly, so the provider's
        // supports check is not consulted. The bean is cast to AuthenticationProvider to reach
        // authenticate.
        return ((AuthenticationProvider) customizedSamlAuthenticationProvider)::authenticate;
    }
}
