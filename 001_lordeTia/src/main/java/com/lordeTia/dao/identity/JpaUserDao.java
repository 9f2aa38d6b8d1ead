/*
 * Looks users up by name through named queries and toggles a user's active flag. Both public
 * finders share one private helper, which binds the username parameter and turns a missing match
 * into null.
 */
package com.lordeTia.dao.identity;

import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.domain.identity.UserEntity;

import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

/**
 * DAO for User entity.
 */
@Repository
public class JpaUserDao extends LordeTiaJpaBaseDao<UserEntity> implements UserDao {

    public JpaUserDao() {
        super(UserEntity.class);
    }

    @Override
    public UserEntity findByUsername(String userName) {
        return findByUsername(userName, "user.findByUsername");
    }

    @Override
    public UserEntity findActiveByUsername(String userName) {
        // Unlike findByUsername, this rejects an empty username before any query runs.
        Assert.hasLength(userName, "Username must be specified");
        return findByUsername(userName,"user.findActiveByUsername");
    }

    private UserEntity findByUsername(String userName, String namedQueryName) {
        Assert.notNull(userName, "User name cannot be null");
        Assert.hasLength(namedQueryName, "Named query must be specified");

        try {
            final TypedQuery<UserEntity> typedQuery = getEntityManager().createNamedQuery(namedQueryName, UserEntity.class);
            typedQuery.setParameter("username", userName);
            return typedQuery.getSingleResult();
        }
        catch (NoResultException ex) {
            return null;
        }
    }

    @Override
    public void activateUser(Long id, boolean active) {
        Assert.notNull(id,"User Id cannot be null.");
        // The id assertion runs first, so a null id fails before any load is attempted.
        UserEntity user = findById(id);
        user.setActive(active);
        persist(user);
    }
    
}
