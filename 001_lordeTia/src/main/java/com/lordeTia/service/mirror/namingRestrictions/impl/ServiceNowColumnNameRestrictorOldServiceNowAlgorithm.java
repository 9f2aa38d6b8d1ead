/*
 * Shortens names by truncation only, then hands them to ConflictResolverLikeOldServiceNow, which
 * renumbers truncations that coincide. restrict builds pairs of source and truncated names,
 * skipping null entries, and resolves them against an empty set of existing names.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;
import com.lordeTia.service.mirror.namingRestrictions.ServiceNowColumnNameRestrictor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Restricts names only by length (optionally stripping accents) and resolves duplicates
 * like the old ServiceNow algorithm.
 */
@Component
public class ServiceNowColumnNameRestrictorOldServiceNowAlgorithm implements ServiceNowColumnNameRestrictor {

    /**
     * The limit defaults to 30. Two 35-character names that share their first 30 characters then
     * collide and become those first 29 characters plus "0" and "1".
     */
    @Value("${serviceNow.column.name.maxLength:30}")
    private int maxColumnNameLength;

    @Value("${mirror.identifiers.stripAccents:true}")
    private boolean stripAccents;

    @Autowired
    @Qualifier("conflictResolverLikeOldServiceNow")
    private ConflictResolver conflictResolver;

    @Override
    public LinkedHashMap<String, String> restrict(List<String> names) {
        return new LinkedHashMap<>(conflictResolver.resolveConflictsAsMap(restrictWithDuplicationsAsPairs(names), new HashSet<>()));
    }

    private NamePairs restrictWithDuplicationsAsPairs(List<String> names) {
        NamePairs restrictedNames = new NamePairs();

        // A null list throws NullPointerException here.
        for (String name : names) {
            if(name == null)
                continue;
            String newName = name;
            // Accents are stripped before truncation, so the length limit applies to the stripped
            // form.
            if(stripAccents)
                newName = StringUtils.stripAccents(newName);
            restrictedNames.add(new NamePair(name, restrictOnlyLength(newName)));
        }
        return restrictedNames;
    }

    private String restrictOnlyLength(String name) {
        if(name == null)
            return null;
        return name.substring(0, Math.min(name.length(), maxColumnNameLength));
    }
}
