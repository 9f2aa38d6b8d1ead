/*
 * Wraps a delegate AuthenticationProvider in the shared user-loading provider for the LDAP realm
 * and decides how its authentication failures are handled. A failure whose root cause is a
 * ConnectException stops authentication with an LdapAuthenticationException, while any other
 * failure returns Continue.YES to the superclass.
 */
package com.lordeTia.security.ldap.impl;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.authentication.ExternalAuthenticationProvider;
import com.lordeTia.security.authentication.UserLoadingAuthenticationProvider;
import com.lordeTia.security.ldap.UserDetailsEnhancer;
import com.lordeTia.security.ldap.exception.LdapAuthenticationException;
import com.lordeTia.service.identity.UserService;

import java.net.ConnectException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.AuthenticationException;

/**
 * Throws {@link LdapAuthenticationException} if the LDAP server cannot be connected to.
 */
public class LdapUserLoadingAuthenticationProvider extends UserLoadingAuthenticationProvider {

    //-----------------------------------------------------------------------------

    @Autowired
    public LdapUserLoadingAuthenticationProvider(AuthenticationProvider authenticationProvider,
                                                 UserService userService,
                                                 UserDetailsEnhancer userDetailsEnhancer,
                                                 boolean createUserInInternalDatabase) {
        // Passes the LDAP realm and the given createUserInInternalDatabase flag on; the final
        // false argument is fixed for this provider.
        super(authenticationProvider, SecurityRealm.LDAP, userService, userDetailsEnhancer, createUserInInternalDatabase, false);
    }

    //-----------------------------------------------------------------------------

    @Override
    protected ExternalAuthenticationProvider.Continue handleException(AuthenticationException exception) {
        // getRootCause follows the cause chain to its deepest throwable, so a connect failure
        // wrapped inside Spring LDAP exceptions is still recognised; the original exception is
        // kept as the cause of the new one.
        if (ExceptionUtils.getRootCause(exception) instanceof ConnectException) {
            throw new LdapAuthenticationException("Failed to connect to LDAP server.", exception);
        }
        return ExternalAuthenticationProvider.Continue.YES;
    }

    //-----------------------------------------------------------------------------

}
