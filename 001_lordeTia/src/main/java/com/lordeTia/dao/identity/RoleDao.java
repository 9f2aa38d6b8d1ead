package com.lordeTia.dao.identity;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.identity.RoleEntity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface RoleDao extends LordeTiaBaseDao<RoleEntity> {

    /**
     * Finds roles by their name
     *
     * @param roles Requested roles names
     * @return Possibly empty list of found roles
     */
    Collection<RoleEntity> findRoleByNames(List<String> roles);

    /**
     * Returns the distinct names of all roles, in no defined order.
     */
    Set<String> loadAllRoleNames();
}
