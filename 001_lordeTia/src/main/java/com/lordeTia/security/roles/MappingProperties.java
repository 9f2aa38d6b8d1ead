/*
 * Supplies the role-mapping settings: the property key prefix, the current Mapping, the per-role
 * property names and the fallback roles.
 */
package com.lordeTia.security.roles;

import java.util.Collection;

public interface MappingProperties {

    String getPropertyPrefix();

    Mapping getMapping();

    PropertyNameAndRoleMap loadAllLordeTiaRolesAndTheirPropertyNames();

    Collection<String> getFallbackRoles();
}
