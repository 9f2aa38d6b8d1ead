/*
 * Declares the Spring beans of the SAML service provider: one registration repository shared by
 * three servlet filters, the SAML user details reader, the embedded SSO user details service, and
 * the mapper that decides how an SSO user's roles are derived. The request filter builds and sends
 * an authentication request when the login path is hit. The authentication filter turns the
 * response posted to the sso path into a token, hands it to the SAML authentication manager and
 * lets the login/logout handler redirect. The metadata filter renders this service provider's
 * metadata, signed or unsigned as configured.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.spi.LoginLogoutHandler;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.auth.provider.saml.spi.SamlUrls;
import com.lordeTia.dao.identity.RoleDao;
import com.lordeTia.security.roles.BasedOnRoleSourceRolesAndPermissionsMapper;
import com.lordeTia.security.roles.InternalRolesAndPermissionsMapper;
import com.lordeTia.security.roles.MappingBasedExternalRolesToLordeTiaRolesMapper;
import com.lordeTia.security.roles.MappingBasedRolesAndPermissionsMapper;
import com.lordeTia.security.roles.MappingProperties;
import com.lordeTia.security.roles.RoleToPermissionsMapperImpl;
import com.lordeTia.security.roles.RolesAndPermissionsMapper;
import com.lordeTia.security.sso.Saml2MetadataFilterDelegate;
import com.lordeTia.security.sso.SecuritySamlEmbeddedConfiguration;
import com.lordeTia.security.sso.SsoAuthenticationProviderOptions;
import com.lordeTia.security.sso.SsoEmbeddedContextHolder;
import com.lordeTia.security.sso.SsoUserDetailsService;
import com.lordeTia.service.identity.UserService;

import jakarta.servlet.Filter;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.saml2.provider.service.metadata.OpenSaml5MetadataResolver;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.OpenSaml5AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.Saml2MetadataFilter;
import org.springframework.security.saml2.provider.service.web.Saml2WebSsoAuthenticationRequestFilter;
import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml5AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * The SAML service provider of the SSO embedded context: the relying party registration, the
 * filter that sends the user to the identity provider (login URL), the one that receives the
 * assertion (sso URL) and the one that serves this service provider's metadata (metadata URL),
 * with the user details services and the role mapping the SSO realm uses. The filters are built from the settings in
 * force when the context starts; the context is recreated when they change.
 */
@Configuration
@Import(SecuritySamlEmbeddedConfiguration.class)
public class SamlServiceProviderConfiguration {

    /**
     * The repository builds its registration lazily, so creating this bean neither fetches
     * metadata nor opens the keystore.
     */
    @Bean
    public SamlRelyingPartyRegistrationRepository relyingPartyRegistrationRepository(SamlProperties samlProperties) {
        return new SamlRelyingPartyRegistrationRepository(samlProperties);
    }

    @Bean
    public SamlUserDetailsService samlUserDetailsService(SamlProperties samlProperties) {
        // Its roles list stays empty unless the role attribute settings ask for roles from the
        // identity provider.
        return new SamlUserDetailsService(samlProperties);
    }

    /**
     * Bean name {@link SsoEmbeddedContextHolder#EMBEDDED_USER_DETAIL_SERVICE_BEAN_NAME}.
     */
    @Bean
    public SsoUserDetailsService embeddedSsoUserDetailsService(UserService userService) {
        // The bean name comes from the method name, so renaming the method breaks the match with
        // the constant named above.
        return new SsoUserDetailsService(userService);
    }

    /**
     * Roles of an SSO user: those of the local account (SNOW_MIRROR) or the identity provider's
     * roles mapped through lordeTia.auth.sso.saml.role.mapping.* (EXTERNAL_SYSTEM), as
     * lordeTia.auth.sso.role.source says.
     */
    @Bean
    public RolesAndPermissionsMapper rolesAndPermissionsMapper(SsoAuthenticationProviderOptions ssoAuthenticationProviderOptions,
                                                               @Qualifier("ssoMappingProperties") MappingProperties ssoMappingProperties,
                                                               RoleDao roleDao) {
        // The mapping-based mapper translates external role names using the mapping and fallback
        // roles of the qualified properties, and takes the permissions of the resulting roles from
        // RoleDao.
        MappingBasedRolesAndPermissionsMapper externalRoles = new MappingBasedRolesAndPermissionsMapper(
                new MappingBasedExternalRolesToLordeTiaRolesMapper(ssoMappingProperties.getMapping(), ssoMappingProperties.getFallbackRoles()),
                new RoleToPermissionsMapperImpl(roleDao));
        // Both candidates, internal and mapping-based, are passed in, and the configured roles
        // source decides which of them the returned mapper uses.
        return new BasedOnRoleSourceRolesAndPermissionsMapper(ssoAuthenticationProviderOptions.getRolesSource(),
                List.of(new InternalRolesAndPermissionsMapper(), externalRoles));
    }

    @Bean
    public Filter saml2AuthenticationRequestFilter(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                                   SamlProperties samlProperties) {
        // The resolver looks the registration up through the shared repository, so a metadata
        // refresh there reaches the next authentication request.
        OpenSaml5AuthenticationRequestResolver resolver = new OpenSaml5AuthenticationRequestResolver(relyingPartyRegistrationRepository);
        // Only requests matching the configured login path start a SAML log-in; all other requests
        // pass through this filter.
        resolver.setRequestMatcher(PathPatternRequestMatcher.pathPattern(samlProperties.getSamlUrls().getLogin()));
        return new Saml2WebSsoAuthenticationRequestFilter(resolver);
    }

    @Bean
    public Filter saml2WebSsoAuthenticationFilter(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                                  @Qualifier("samlAuthenticationManager") AuthenticationManager samlAuthenticationManager,
                                                  SamlProperties samlProperties) {
        SamlUrls urls = samlProperties.getSamlUrls();
        LoginLogoutHandler loginLogoutHandler = samlProperties.getLoginLogoutHandler();
        // The sso path is the URL this filter processes; it should agree with the assertion
        // consumer location the repository puts in the registration after resolving it against the
        // base URL.
        Saml2WebSsoAuthenticationFilter filter = new Saml2WebSsoAuthenticationFilter(
                new OpenSaml5AuthenticationTokenConverter(relyingPartyRegistrationRepository), urls.getSso());
        // One handler object serves both success and failure, so both outcomes redirect through
        // the single set of URLs configured on it.
        filter.setAuthenticationManager(samlAuthenticationManager);
        filter.setAuthenticationSuccessHandler(loginLogoutHandler);
        filter.setAuthenticationFailureHandler(loginLogoutHandler);
        return filter;
    }

    @Bean
    public Filter saml2MetadataFilter(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                      SamlProperties samlProperties) {
        OpenSaml5MetadataResolver metadataResolver = new OpenSaml5MetadataResolver();
        // Whether the served metadata is signed follows the relying party setting.
        metadataResolver.setSignMetadata(samlProperties.relyingPartyMetaData().signMetadata());
        Saml2MetadataFilter filter = new Saml2MetadataFilter(relyingPartyRegistrationRepository, metadataResolver);
        // Only requests matching the configured metadata path are answered with the metadata
        // document.
        filter.setRequestMatcher(PathPatternRequestMatcher.pathPattern(samlProperties.getSamlUrls().getMetadata()));
        // The filter is returned wrapped in Saml2MetadataFilterDelegate together with its bean
        // name, not as the bare Spring filter.
        return new Saml2MetadataFilterDelegate(filter, "saml2MetadataFilter");
    }
}
