/*
 * Adapts a SAML login result into a LordeTia authentication and decides how SAML failures
 * continue. It extends UserLoadingAuthenticationProvider with the realm fixed to SSO and overrides
 * two of its hooks. postProcessAuthResult turns the SAML principal into SamlUserDetails, maps
 * those and the local UserEntity to roles and permissions, and builds LordeTiaUserDetails. It then
 * wraps everything in a LordeTiaSaml2Authentication and hands that to the parent's own
 * post-processing. handleException redirects the browser to the login page only for an
 * invalid_in_response_to SAML error when a servlet response is at hand, and otherwise lets
 * processing continue.
 */
package com.lordeTia.security.sso;

import com.lordeTia.auth.provider.saml.SamlUserDetails;
import com.lordeTia.auth.provider.saml.impl.SamlUserDetailsService;
import com.lordeTia.auth.provider.saml.spi.CustomizedSamlAuthenticationProvider;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.authentication.ExternalAuthenticationProvider;
import com.lordeTia.security.authentication.UserLoadingAuthenticationProvider;
import com.lordeTia.security.ldap.UserDetailsEnhancer;
import com.lordeTia.security.roles.RolesAndPermissions;
import com.lordeTia.security.roles.RolesAndPermissionsMapper;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.lang.ExceptionUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Customized {@link CustomizedSamlAuthenticationProvider}. It replaces the user details saved in authentication with own
 * implementation.
 */
public class CustomizedUserLoadingAuthenticationProvider extends UserLoadingAuthenticationProvider implements CustomizedSamlAuthenticationProvider {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RolesAndPermissionsMapper rolesAndPermissionsMapper;
    /**
     * Converts the SAML principal into SamlUserDetails, which the roles mapper needs alongside the
     * local user.
     */
    private final SamlUserDetailsService samlUserDetailsService;
    /**
     * Used only to prefix the login redirect in handleException.
     */
    private final BaseUrlProvider baseUrlProvider;

    public CustomizedUserLoadingAuthenticationProvider(RolesAndPermissionsMapper rolesAndPermissionsMapper,
                                                       UserService userService,
                                                       UserDetailsEnhancer userDetailsEnhancer,
                                                       SamlUserDetailsService samlUserDetailsService,
                                                       AuthenticationProvider authenticationProvider,
                                                       boolean createUserInInternalDatabase,
                                                       boolean requireLocalAccountToLogin,
                                                       BaseUrlProvider baseUrlProvider) {
        // The realm is always SSO, and the two account flags are passed through in the order the
        // parent expects, create before require.
        super(authenticationProvider, SecurityRealm.SSO, userService, userDetailsEnhancer, createUserInInternalDatabase, requireLocalAccountToLogin);
        this.rolesAndPermissionsMapper = rolesAndPermissionsMapper;
        this.samlUserDetailsService = samlUserDetailsService;
        this.baseUrlProvider = baseUrlProvider;
    }

    /**
     * Replaces the SAML result with one carrying LordeTia roles, permissions and user details,
     * then passes it to the parent. Throws IllegalArgumentException unless the result is an
     * AbstractAuthenticationToken whose principal is a Saml2AuthenticatedPrincipal.
     */
    @Override
    protected Authentication postProcessAuthResult(UserEntity userEntity, Authentication authenticationResult) {
        Assert.notNull(authenticationResult, "Authentication cannot be null.");
        Assert.isTrue(authenticationResult instanceof AbstractAuthenticationToken, "AbstractAuthenticationToken expected.");

        AbstractAuthenticationToken token = (AbstractAuthenticationToken) authenticationResult;
        Object principal = authenticationResult.getPrincipal();

        Assert.notNull(principal, "Authentication.principal cannot be null.");
        Assert.isTrue(principal instanceof Saml2AuthenticatedPrincipal, "Saml2AuthenticatedPrincipal expected.");

        Saml2AuthenticatedPrincipal saml2Principal = (Saml2AuthenticatedPrincipal) principal;
        SamlUserDetails samlUserDetails = samlUserDetailsService.loadUserBySAML(saml2Principal);
        // Both the stored UserEntity and the SAML details loaded just above go to the mapper, and
        // the same permissions set becomes both the user details' authorities and the token's
        // authorities below.
        RolesAndPermissions rolesAndPermissions = rolesAndPermissionsMapper.map(userEntity, samlUserDetails);
        Collection<String> roles = rolesAndPermissions.getRoles();
        Set<GrantedAuthority> permissions = rolesAndPermissions.getPermissions();

        // Username, timezone and the enabled flag, derived from isActive(), come from the local
        // UserEntity rather than from the SAML assertion.
        LordeTiaUserDetails lordeTiaUserDetails = new LordeTiaUserDetails(
                userEntity.getUsername(),
                "",
                LordeTiaUserDetails.UserIsEnabled.fromBoolean(userEntity.isActive()),
                userEntity.getTimezone(),
                permissions,
                roles,
                SecurityRealm.SSO
        );

        // The checks above only prove an AbstractAuthenticationToken, so a result of another token
        // type fails with ClassCastException at this cast.
        Saml2Authentication saml2Authentication = (Saml2Authentication) authenticationResult;
        // The replacement keeps the SAML principal and response but carries the mapped permissions
        // as authorities and the new user details as details, so the parent receives LordeTia
        // authorities.
        LordeTiaSaml2Authentication authentication = new LordeTiaSaml2Authentication(saml2Authentication, permissions, lordeTiaUserDetails);
        return super.postProcessAuthResult(userEntity, authentication);
    }

    /**
     * Returns NO only after a redirect was actually sent, which tells the caller to stop; every
     * other path, including a failed redirect, returns YES.
     */
    @Override
    protected ExternalAuthenticationProvider.Continue handleException(AuthenticationException e) {
        try {
            // The lookup goes through ExceptionUtils, so e need not itself be a
            // Saml2AuthenticationException.
            Saml2AuthenticationException samlEx = (Saml2AuthenticationException) ExceptionUtils.findExceptionByType(e, Saml2AuthenticationException.class);
            // Only the invalid_in_response_to error code is handled; a missing SAML exception, a
            // missing error or any other code continues unchanged.
            if (samlEx == null || samlEx.getSaml2Error() == null || !"invalid_in_response_to".equals(samlEx.getSaml2Error().getErrorCode())) {
                return ExternalAuthenticationProvider.Continue.YES;
            }

            // Without servlet request attributes bound to the current thread there is no response
            // to redirect, so the method falls through to YES.
            if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes) {
                HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
                if (response != null) {
                    logger.info("Handling exception by redirecting to /login page: ", e);
                    // The target is the base URL plus a fixed path; for example, a base of /app
                    // gives /app/login?ssoMultipleTabs=true.
                    response.sendRedirect(baseUrlProvider.getValue() + "/login?ssoMultipleTabs=true");
                    return ExternalAuthenticationProvider.Continue.NO;
                }
            }
        } catch (IOException ex) {
            // A failing sendRedirect is only logged, and control reaches the final YES.
            logger.info("Failed to redirect to login page.", ex);
        }

        return ExternalAuthenticationProvider.Continue.YES;
    }
}
