package com.lordeTia.security;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Thrown when a user exists in the configuration database but belongs only to other security
 * realms, so the database realm treats it as not found.
 */
public class NotInternalDatabaseUser extends UsernameNotFoundException {

    public NotInternalDatabaseUser(String msg) {
        super(msg);
    }
}
