package com.lordeTia.security.roles;

import java.util.Collection;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

/**
 * Derives Spring Security authorities from LordeTia role names.
 */
public interface RoleToPermissionsMapper {
    Set<GrantedAuthority> map(Collection<String> roles);
}
