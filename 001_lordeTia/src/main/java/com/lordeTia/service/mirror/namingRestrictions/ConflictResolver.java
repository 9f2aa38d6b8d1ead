package com.lordeTia.service.mirror.namingRestrictions;

import com.lordeTia.service.mirror.namingRestrictions.impl.NamePairs;
import com.lordeTia.service.strategy.GenericStrategy;

import java.util.Map;
import java.util.Set;

/**
 * Takes already restricted column names and transform them to be unique.
 */
public interface ConflictResolver extends GenericStrategy {

    /**
     * Takes already restricted column names and transform them to be unique.
     *
     * Example:
     * name1 -> name2 -> name2
     * transforms to
     * name1 -> name2 -> newName2
     * or
     * name1 -> name2 -> name22
     *
     * @throws ConflictResolverException if cannot resolve the conflict (e.g. cannot rename columns to be unique).
     * @param existingNames Do not resolve conflicts in these names, their existence is assumed.
     * @return Map: source names (key) > restricted & resolved names (value)
     */
    Map<String, String> resolveConflictsAsMap(NamePairs names, Set<String> existingNames);

}
