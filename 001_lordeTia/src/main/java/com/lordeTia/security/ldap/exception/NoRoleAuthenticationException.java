/*
 * Spring Security AuthenticationException that carries only a message; the LDAP user details
 * mapper throws it when a user's groups map to no permissions.
 */
package com.lordeTia.security.ldap.exception;

import org.springframework.security.core.AuthenticationException;

public class NoRoleAuthenticationException extends AuthenticationException {

    //-----------------------------------------------------------------------------

    public NoRoleAuthenticationException(String msg) {
        super(msg);
    }

    //-----------------------------------------------------------------------------

}
