/*
 * Translates external role names into LordeTia role names through a configured Mapping keyed by
 * external name, and drops names with no entry. When nothing matches, the injected fallback roles
 * are returned instead. The incoming roles and the whole mapping are logged at debug level on
 * every call.
 */
package com.lordeTia.security.roles;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class InternalAccountBasedExternalRolesToLordeTiaRolesMapper implements ExternalRolesToLordeTiaRolesMapper {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Mapping mapping;
    /**
     * Used only when no external role maps. It may be empty, in which case the result is empty
     * too.
     */
    private final Collection<String> fallbackRoles;


    @Autowired
    public InternalAccountBasedExternalRolesToLordeTiaRolesMapper(Mapping mapping, Collection<String> fallbackRoles) {
        this.mapping = mapping;
        this.fallbackRoles = fallbackRoles;
    }


    @Override
    public Collection<String> map(Collection<String> externalRoles) {
        logExternalRoles(externalRoles);
        logMapping(mapping);

        // A set, so two external roles that map to the same LordeTia role yield it once; the
        // iteration order of the result is unspecified.
        Set<String> mappedRoles = new HashSet<>();
        for (String externalRole : externalRoles) {
            Mapping.ExternalName roleToMap = new Mapping.ExternalName(externalRole);

            if (mapping.containsKey(roleToMap)) {
                String mappedName = mapping.get(roleToMap);
                logger.debug("Mapping role {} to {}.", roleToMap, mappedName);
                mappedRoles.add(mappedName);
            }
        }
        // Example: with the mapping admins → Admin, input [admins, guests] gives {Admin}, while
        // [guests] alone gives the fallback roles.
        if (mappedRoles.isEmpty()) {
            logger.debug("User does not have any roles. Using fallback roles: {}", String.join(", ", fallbackRoles));
            mappedRoles.addAll(fallbackRoles);
        }
        return mappedRoles;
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
            // Prints the LordeTia role first and the external role second, matching the header
            // above.
            logger.debug("'{}' - '{}'", entry.getValue(), entry.getKey());
        }
    }
}
