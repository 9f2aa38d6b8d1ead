/*
 * Contract for one logout target: a URL and the realms it serves.
 */
package com.lordeTia.security.logout;

import com.lordeTia.domain.identity.SecurityRealm;

public interface LogoutOptions {

    String getUrl();

    boolean supports(SecurityRealm securityRealm);
}
