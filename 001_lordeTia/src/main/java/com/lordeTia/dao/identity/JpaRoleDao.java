/*
 * Role lookups on top of the generic JPA base DAO. One method fetches roles by name through a
 * named query; the other builds a criteria query that reads only the role names.
 */
package com.lordeTia.dao.identity;

import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.domain.identity.RoleEntity;

import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Repository
public class JpaRoleDao extends LordeTiaJpaBaseDao<RoleEntity> implements RoleDao {

    public JpaRoleDao() {
        super(RoleEntity.class);
    }

    @Override
    public Collection<RoleEntity> findRoleByNames(List<String> roles) {
        Assert.notNull(roles, "List of roles cannot be null");

        // An empty list returns a new empty list without querying, so the named query never gets
        // an empty IN parameter. A null list fails the assertion first.
        if (roles.isEmpty()) {
            return new ArrayList<>(0);
        }

        final TypedQuery<RoleEntity> q = getEntityManager().createNamedQuery("role.findRoleByNames", RoleEntity.class);
        q.setParameter("roles", roles);
        return q.getResultList();
    }

    @Override
    public Set<String> loadAllRoleNames() {
        final CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        final CriteriaQuery<String> query = cb.createQuery(String.class);
        final Root<RoleEntity> from = query.from(RoleEntity.class);
        // Only the roleName attribute is selected, and the HashSet drops any duplicate names.
        query.select(from.get("roleName"));
        return new HashSet<>(getEntityManager().createQuery(query).getResultList());
    }

}
