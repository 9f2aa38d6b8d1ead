package com.lordeTia.service.identity;

import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.web.profile.form.CredentialChangeForm;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Operations a user performs on their own account, keyed by the logged-in username. changeTimezone
 * has no role check of its own.
 */
public interface ProfileService {

    /**
     * Find user by username
     *
     * @param username username to find
     * @return Found user, or null if no user has been found.
     */
    UserEntity findUserByUsername(String username);

    /**
     * Update user credentials (change username and password)
     *
     * @param loggedInUsername username of currently logged-in user
     * @param userForm         update form
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_CHANGE_OWN_PASSWORD')")
    void updateCredentials(String loggedInUsername, CredentialChangeForm userForm);

    /**
     * Sets the stored timezone of the named user and of the current session.
     */
    void changeTimezone(String loggedInUsername, String newTimezone);
}
