/*
 * Copies each pair's restricted name under its source name, leaving conflicts unresolved and
 * ignoring existingNames.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConflictResolverNoop  implements ConflictResolver {

    @Override
    public Map<String, String> resolveConflictsAsMap(NamePairs names, Set<String> existingNames) {
        Map<String, String> restrictedNames = new LinkedHashMap<>();
        // The linked map keeps input order; a repeated source name keeps its first position but
        // its last restricted name.
        for (NamePair pair : names) {
            restrictedNames.put(pair.getName(), pair.getRestrictedName());
       }
        return restrictedNames;
    }

    @Override
    public boolean supports(Object type) {
        return false;
    }
}
