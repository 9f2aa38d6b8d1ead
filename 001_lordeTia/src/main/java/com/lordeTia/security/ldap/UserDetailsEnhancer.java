package com.lordeTia.security.ldap;

import com.lordeTia.domain.identity.UserEntity;

/**
 * Completes the user details of an external log-in with what the local user holds.
 */
public interface UserDetailsEnhancer {

    /**
     * @param user        the local user, or null when there is none
     * @param userDetails the user details (or authentication details) to complete
     */
    void postProcess(UserEntity user, Object userDetails);
}
