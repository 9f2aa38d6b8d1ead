/*
 * Makes restricted names unique by overwriting their trailing characters with an increasing number
 * until the candidate is free. Pairs are handled in order, and each accepted name joins
 * namesTaken, which starts as a copy of existingNames. The first of two duplicates therefore keeps
 * its name and the later one is renumbered.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;
import com.lordeTia.service.mirror.namingRestrictions.ConflictResolverException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("conflictResolverNumbering")
public class ConflictResolverNumbering implements ConflictResolver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Map<String, String> resolveConflictsAsMap(NamePairs names, Set<String> existingNames) {
        if(logger.isDebugEnabled())
            logger.debug("Resolving conflicts using {}", getClass().getSimpleName());

        Map<String, String> resolved = new HashMap<>();
        // existingNames must be non-null, because copying null into a HashSet throws
        // NullPointerException.
        Set<String> namesTaken = new HashSet<>(existingNames);
        Set<String> allRestrictedNames = new HashSet<>(names.getRestrictedNames());

        for (NamePair pair : names) {
            String key = pair.getName();
            String name = pair.getRestrictedName();
            int number = 1;
            String nameCandidate = name;
            // A generated candidate must also avoid every other pair's restricted name, so later
            // pairs can still keep theirs. For example, "ab", "ab", "a1" gives "ab", "a2", "a1",
            // skipping "a1".
            while (namesTaken.contains(nameCandidate) || (!Objects.equals(name, nameCandidate) && allRestrictedNames.contains(nameCandidate))) {
                String numberStr = Integer.toString(number);
                // When the number has more digits than the name, as "10" does for a one-character
                // name, no candidate remains.
                if (numberStr.length() > name.length())
                    throw new ConflictResolverException("Cannot resolve conflicting names - no more options found.");
                nameCandidate = name.substring(0, name.length() - numberStr.length()) + number;
                number++;
            }

            // The result is a HashMap, so input order is not kept.
            resolved.put(key, nameCandidate);
            namesTaken.add(nameCandidate);
        }


        if(logger.isDebugEnabled()) {
            logger.debug("Resolved conflicts:");
            for (Map.Entry<String, String> e : resolved.entrySet()) {
                logger.debug("{} -> {}", e.getKey(), e.getValue());
            }
        }

        return resolved;
    }

    @Override
    @Deprecated
    public boolean supports(Object type) {
        return false;
    }
}
