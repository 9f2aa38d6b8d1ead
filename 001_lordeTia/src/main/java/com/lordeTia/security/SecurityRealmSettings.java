package com.lordeTia.security;

import com.lordeTia.domain.identity.SecurityRealm;

/**
 * Settings of a security realm, handed to the {@link SecurityRealmUpdater} of that realm.
 */
public interface SecurityRealmSettings {

    SecurityRealm getSecurityRealm();
}
