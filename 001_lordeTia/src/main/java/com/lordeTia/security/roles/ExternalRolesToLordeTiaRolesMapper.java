package com.lordeTia.security.roles;

import java.util.Collection;

/**
 * Translates role names from an external system into LordeTia role names.
 */
public interface ExternalRolesToLordeTiaRolesMapper {
    Collection<String> map(Collection<String> externalRoles);
}
