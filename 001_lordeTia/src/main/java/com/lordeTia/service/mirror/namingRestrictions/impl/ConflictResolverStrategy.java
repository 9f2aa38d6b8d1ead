/*
 * Delegates conflict resolution to the numbering resolver when
 * lordeTia.sync.columns.conflictResolver.enabled is true, which is its default, and to the
 * pass-through resolver otherwise.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("conflictResolverStrategy")
public class ConflictResolverStrategy implements ConflictResolver {

    @Value("${lordeTia.sync.columns.conflictResolver.enabled:true}")
    private boolean resolveConflicts;

    @Autowired
    @Qualifier("conflictResolverNumbering")
    private ConflictResolver conflictResolverNumbering;

    @Autowired
    @Qualifier("conflictResolverNone")
    private ConflictResolver conflictResolverNone;

    @Override
    public Map<String, String> resolveConflictsAsMap(NamePairs names, Set<String> existingNames) {
        return getImpl().resolveConflictsAsMap(names, existingNames);
    }

    private ConflictResolver getImpl() {
        // The delegate is chosen on each call from the injected flag. Both delegates are injected
        // by bean name through their qualifiers.
        return resolveConflicts ? conflictResolverNumbering : conflictResolverNone;
    }

    @Override
    @Deprecated
    public boolean supports(Object type) {
        return false;
    }
}
