/*
 * Translates external role names into LordeTia role names, first through the configured Mapping
 * and then through the static Mapping.aliasToInternalRole table. Names found in neither are
 * dropped. When nothing matches, the injected fallback roles are returned. The incoming roles and
 * the configured mapping, but not the alias table, are logged at debug level on every call.
 */
package com.lordeTia.security.roles;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MappingBasedExternalRolesToLordeTiaRolesMapper implements ExternalRolesToLordeTiaRolesMapper {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Mapping mapping;
    private final Collection<String> fallbackRoles;


    @Autowired
    public MappingBasedExternalRolesToLordeTiaRolesMapper(Mapping mapping, Collection<String> fallbackRoles) {
        this.mapping = mapping;
        this.fallbackRoles = fallbackRoles;
    }


    @Override
    public Collection<String> map(Collection<String> externalRoles) {
        logExternalRoles(externalRoles);
        logMapping(mapping);

        // A set, so roles reached by both lookups, or by several external names, appear once.
        Set<String> mappedRoles = new HashSet<>();
        for (String externalRole : externalRoles) {
            Mapping.ExternalName roleToMap = new Mapping.ExternalName(externalRole);

            getMappedName(roleToMap)
                .ifPresent(mappedName -> {
                    logger.debug("Mapping role {} to {}.", roleToMap, mappedName);
                    mappedRoles.add(mappedName);
                });
        }
        // The fallback applies only when no name matched either lookup. An empty fallback list
        // leaves the result empty.
        if (mappedRoles.isEmpty()) {
            logger.debug("User does not have any roles. Using fallback roles: {}", String.join(", ", fallbackRoles));
            mappedRoles.addAll(fallbackRoles);
        }
        return mappedRoles;
    }

    private Optional<String> getMappedName(Mapping.ExternalName roleToMap) {
        String mappedName = null;

        // The configured mapping wins: if a name is in both tables, the alias table is never
        // consulted.
        if (mapping.containsKey(roleToMap)) {
            mappedName = mapping.get(roleToMap);
        } else if (Mapping.aliasToInternalRole.containsKey(roleToMap)) {
            mappedName = Mapping.aliasToInternalRole.get(roleToMap).getName();
        }

        // Empty when neither table has the name, so the caller skips it.
        return Optional.ofNullable(mappedName);
    }

    private void logExternalRoles(Collection<String> externalRoles) {
        logger.debug("External roles:");
        for (String externalRole : externalRoles) {
            logger.debug("External role: {}", externalRole);
        }
    }

    private void logMapping(Mapping mapping) {
        logger.debug("Role Mapping (LordeTia Role - External Role):");
        for (Map.Entry<Mapping.ExternalName, Mapping.LordeTiaName> entry : mapping.entrySet()) {
            logger.debug("'{}' - '{}'", entry.getValue(), entry.getKey());
        }
    }
}
