package com.lordeTia.dao.identity;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.identity.UserEntity;

/**
 * User data access
 */
public interface UserDao extends LordeTiaBaseDao<UserEntity> {

    /**
     * Finds a user by user name.
     *
     * @param userName Username, {@code null} not allowed
     * @return UserEntity, {@code null} if there is none for the specified username
     */
    UserEntity findByUsername(String userName);

    /**
     * Finds an active user by user name.
     *
     * @param userName Username, {@code null} not allowed
     * @return UserEntity, {@code null} if there is none for the specified username or user is not an active user
     */
    UserEntity findActiveByUsername(String userName);

    /**
     * Changes active state of the user.
     *
     * @param id     user Id
     * @param active active state to set
     */
    void activateUser(final Long id, boolean active);

}
