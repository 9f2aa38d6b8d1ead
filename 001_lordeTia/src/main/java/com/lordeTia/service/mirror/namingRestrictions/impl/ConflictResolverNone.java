/*
 * Leaves restricted names untouched and only logs at debug level; ConflictResolverStrategy uses it
 * when conflict resolution is disabled.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("conflictResolverNone")
public class ConflictResolverNone implements ConflictResolver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Map<String, String> resolveConflictsAsMap(NamePairs names, Set<String> existingNames) {
        logger.debug("Resolving conflicts using {}", getClass().getSimpleName());

        logger.debug("Resolved conflicts: no conflicts found.");
        // asMap builds a HashMap, so input order is lost and a repeated source name keeps its last
        // restricted name.
        return names.asMap();
    }

    @Override
    @Deprecated
    public boolean supports(Object type) {
        return false;
    }
}
