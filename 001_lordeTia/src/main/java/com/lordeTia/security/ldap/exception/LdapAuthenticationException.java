package com.lordeTia.security.ldap.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * Thrown when a log-in fails because the LDAP server cannot be reached.
 */
public class LdapAuthenticationException extends AuthenticationException {

    public LdapAuthenticationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
