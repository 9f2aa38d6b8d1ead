package com.lordeTia.service.identity;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.identity.RoleEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.web.identity.form.UserForm;

import java.util.Collection;
import java.util.TimeZone;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * User administration. Most methods carry a PreAuthorize role expression. findById and
 * updatePassword also admit the own-password permission, so users can change their own password
 * without manage rights. findByUsername and getLoggedInUsername carry no role check and can be
 * called by any code holding this service.
 */
public interface UserService {

    /**
     * Retrieve a user list from the system.
     *
     * @param filter for users
     * @return list of users
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_READ')")
    Page<UserEntity> findByFilter(LordeTiaFilter filter);

    /**
     * Load a user from the system.
     *
     * @param id of user
     * @return loaded user or null if not found
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_MANAGE') or hasRole('ROLE_PERMISSION_USER_CHANGE_OWN_PASSWORD')")
    UserEntity findById(Long id);


    /**
     * Load a user from the system.
     *
     * @param username of user
     * @return loaded user or null if not found
     */
    UserEntity findByUsername(String username);

    /**
     * Get all roles available in the system.
     *
     * @return list of roles
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_READ')")
    Collection<RoleEntity> findAllRoles();

    /**
     * Create a new user in the system.
     *
     * @param userForm form to populate a user object from
     * @return primary key of the newly created user
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_MANAGE')")
    Long createUser(UserForm userForm);

    /**
     * Create a new superadmin user in the system.
     *
     * @param username user name of new user
     * @param password password of new user
     * @param userTimezone time zone of new user
     * @return primary key of the newly created user
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_MANAGE')")
    Long createSuperadminUser(String username, String password, TimeZone userTimezone);

    /**
     * Update an existing user's properties.
     *
     * @param userId   for the user to update
     * @param userForm to use in updating
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_MANAGE')")
    void updateUser(Long userId, UserForm userForm);

    /**
     * Updates password for the user.
     *
     * @param userId      user id
     * @param newPassword new password
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_MANAGE') or hasRole('ROLE_PERMISSION_USER_CHANGE_OWN_PASSWORD')")
    void updatePassword(Long userId, String newPassword);

    /**
     * Checks if username is unique (we are trying to create a new user with such username)
     *
     * @param username user name to test
     * @param userId   current user id (if null - user is creating new user)
     * @return true if username is unique, false otherwise
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_READ')")
    boolean isUsernameUnique(String username, Long userId);

    /**
     * Activates or deactivates user. User can login only when activated.
     *
     * @param userId user id
     * @param active true to activate, false to deactivate
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_MANAGE')")
    void activateUser(Long userId, boolean active);

    /**
     * Returns the name of the current authentication, or null when the security context holds
     * none.
     */
    String getLoggedInUsername();

    /**
     * Returns number of users in security realm.
     *
     * @param securityRealm security realm
     * @return number of users
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_READ')")
    Long getUserCountInRealm(SecurityRealm securityRealm);

    /**
     * Adds a security realm to the user.
     *
     * @param userId        user id
     * @param securityRealm security realm to add
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_USER_MANAGE')")
    void addSecurityRealm(Long userId, SecurityRealm securityRealm);

}
