/*
 * Implements BaseLdapPathContextSource without a server: construction succeeds, and the failure
 * surfaces only when a context or base path is asked for.
 */
package com.lordeTia.security.ldap.impl;

import com.lordeTia.service.LordeTiaException;

import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;

/**
 * Stands in when LDAP is not configured. Every method throws the same configuration error, so any
 * LDAP use fails with that message. LordeTiaException must be unchecked, since methods without a
 * throws clause raise it.
 */
public class NoopBaseLdapPathContextSource implements BaseLdapPathContextSource {

    /**
     * Single message shared by all six methods, so the error text reads the same whichever call
     * reaches it first.
     */
    private static final String ERROR = "LDAP connection has not been configured properly. Please, check the configuration.";

    //-----------------------------------------------------------------------------

    @Override
    public DirContext getReadOnlyContext() throws NamingException {
        // The declared NamingException is never thrown; callers get LordeTiaException from the
        // context methods too.
        throw new LordeTiaException(ERROR);
    }

    //-----------------------------------------------------------------------------

    @Override
    public DirContext getReadWriteContext() throws NamingException {
        throw new LordeTiaException(ERROR);
    }

    //-----------------------------------------------------------------------------

    @Override
    public DirContext getContext(String principal, String credentials) throws NamingException {
        // Principal and credentials are ignored, so even a bind for user authentication fails with
        // the configuration error.
        throw new LordeTiaException(ERROR);
    }

    //-----------------------------------------------------------------------------

    @Override
    public DistinguishedName getBaseLdapPath() {
        // Base path lookups fail too, so components that read the base DN during setup hit the
        // error at that point.
        throw new LordeTiaException(ERROR);
    }

    //-----------------------------------------------------------------------------

    @Override
    public LdapName getBaseLdapName() {
        throw new LordeTiaException(ERROR);
    }

    //-----------------------------------------------------------------------------

    @Override
    public String getBaseLdapPathAsString() {
        throw new LordeTiaException(ERROR);
    }

    //-----------------------------------------------------------------------------

}
