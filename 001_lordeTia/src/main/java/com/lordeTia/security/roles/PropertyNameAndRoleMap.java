/*
 * Pairs each role name with its configuration property name (prefix plus role name), keeping the
 * order in which the roles were added.
 */
package com.lordeTia.security.roles;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PropertyNameAndRoleMap {

    private final Map<String, String> map = new LinkedHashMap<>();
    private final String propertyPrefix;


    public PropertyNameAndRoleMap(String propertyPrefix, Collection<String> roleNames) {
        this.propertyPrefix = propertyPrefix;
        addAll(roleNames);
    }


    public void addAll(Collection<String> roleNames) {
        for (String roleName : roleNames) {
            // A repeated role overwrites its own entry, so it appears once.
            map.put(propertyPrefix + roleName, roleName);
        }
    }

    public Set<String> getPropertyNames() {
        // A live view of the keys, not a copy. getRoleName returns null for an unknown name.
        return map.keySet();
    }

    public String getRoleName(String propertyName) {
        return map.get(propertyName);
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return map.entrySet();
    }
}
