package com.lordeTia.security.roles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Mapping from external role names (LDAP groups, SAML role attribute values) to LordeTia role
 * names.
 */
public class Mapping {

    /**
     * Built-in aliases that map without configuration: "LordeTia - Super Admin" to
     * SUPER_ADMINISTRATOR and so on for every {@link RoleNames} constant, also in upper case, as LDAP group names are
     * compared.
     */
    public static final Map<ExternalName, LordeTiaName> aliasToInternalRole;

    static {
        Map<ExternalName, LordeTiaName> aliases = new HashMap<>();
        for (RoleNames roleName : RoleNames.values()) {
            aliases.put(new ExternalName(roleName.getAlias()), new LordeTiaName(roleName.name()));
            aliases.put(new ExternalName(roleName.getAlias().toUpperCase(Locale.ROOT)), new LordeTiaName(roleName.name()));
        }
        aliasToInternalRole = Collections.unmodifiableMap(aliases);
    }

    private final Map<ExternalName, LordeTiaName> map;

    public Mapping(Map<ExternalName, LordeTiaName> map) {
        this.map = new HashMap<>(map);
    }

    public boolean containsKey(ExternalName externalName) {
        return map.containsKey(externalName);
    }

    /**
     * @return the LordeTia role name, or null when the external name is not mapped
     */
    public String get(ExternalName externalName) {
        LordeTiaName lordeTiaName = map.get(externalName);
        return lordeTiaName != null ? lordeTiaName.getName() : null;
    }

    public Set<Map.Entry<ExternalName, LordeTiaName>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    /**
     * Role name as the external system knows it; compared exactly.
     */
    public static final class ExternalName {
        private final String name;

        public ExternalName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExternalName other && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Role name in LordeTia.
     */
    public static final class LordeTiaName {
        private final String name;

        public LordeTiaName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LordeTiaName other && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
