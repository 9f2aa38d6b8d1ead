/*
 * Makes restricted column names unique by giving each repeated name a numbered form, in which a
 * sequence index overwrites its trailing characters. internalResolveConflictsAsMap first builds a
 * queue of resolved names for each restricted name, in input order. resolveConflictsAsMap then
 * walks the pairs again and hands each pair the head of its name's queue. Names that occur once,
 * and existingNames, are reserved up front, so generated forms never collide with them.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Resolves duplicate names by replacing their trailing characters with a sequence index,
 * like the old ServiceNow algorithm. The last resolvable duplicate keeps its original name.
 */
@Component
public class ConflictResolverLikeOldServiceNow implements ConflictResolver {

    /**
     * Index 9 yields the unchanged name and index 10 or more throws. One restricted name therefore
     * has ten indexes in all, including any skipped on collision.
     */
    private static final int MAX_RESOLVABLE_DUPLICATIONS = 10;

    @Override
    public Map<String, String> resolveConflictsAsMap(NamePairs names, Set<String> existingNames) {
        Map<String, List<String>> map = internalResolveConflictsAsMap(names, existingNames);

        Map<String, String> result = new LinkedHashMap<>();
        for (NamePair name : names) {
            List<String> values = map.get(name.getRestrictedName());
            if(values != null && !values.isEmpty()) {
                result.put(name.getName(), values.getFirst());
                // Removing the head makes the next pair with the same restricted name receive the
                // following resolved name, which keeps pairs and resolved names aligned by order.
                values.removeFirst();
            }
        }

        return result;
    }

    private Map<String, List<String>> internalResolveConflictsAsMap(NamePairs names, Set<String> existingNames) {
        Map<String, List<String>> resolvedNamesMap = new LinkedHashMap<>();

        List<String> restrictedNames = names.getRestrictedNames();
        Map<String, Integer> frequencies = buildFrequencyMap(restrictedNames);
        Map<String, Integer> lastIndexProcessed = new HashMap<>();
        // Names kept unchanged (those occurring once) and names already generated are taken.
        Set<String> usedNames = new HashSet<>();
        frequencies.forEach((name, frequency) -> {
            if(frequency == 1)
                usedNames.add(name);
        });
        if(existingNames != null)
            usedNames.addAll(existingNames);

        for (String name : restrictedNames) {
            // A name occurring once maps to itself without any check, even when it is also in
            // existingNames.
            if(frequencies.get(name) == 1) {
                List<String> resolvedNames = new LinkedList<>();
                resolvedNames.add(name);
                resolvedNamesMap.put(name, resolvedNames);
            } else {
                // The index resumes after the one the previous occurrence of this name used, so
                // three occurrences of "abc" give "ab0", "ab1" and "ab2".
                Integer idx = lastIndexProcessed.get(name);
                String resolvedName;
                do {
                    if(idx == null)
                        idx = 0;
                    else
                        idx++;

                    // With ten or more occurrences, or indexes used up by collisions, the whole
                    // resolution stops with LordeTiaException.
                    if(idx >= MAX_RESOLVABLE_DUPLICATIONS)
                        throw new LordeTiaException("Too many duplicate columns. Can resolve only "+MAX_RESOLVABLE_DUPLICATIONS+" duplicate columns.");

                    // At index 9 the original name is taken without a collision check, because the
                    // loop exits there. Below 9 the index's digits overwrite as many trailing
                    // characters, so "col" at index 2 becomes "co2".
                    if(idx == MAX_RESOLVABLE_DUPLICATIONS-1)
                        resolvedName = name;
                    else
                        resolvedName = name.substring(0, name.length()-idx.toString().length()) + idx;
                } while(idx < MAX_RESOLVABLE_DUPLICATIONS-1 && usedNames.contains(resolvedName));
                lastIndexProcessed.put(name, idx);
                usedNames.add(resolvedName);

                List<String> resolvedNames = resolvedNamesMap.computeIfAbsent(name, k -> new LinkedList<>());
                resolvedNames.add(resolvedName);
            }
        }

        return resolvedNamesMap;
    }

    private Map<String, Integer> buildFrequencyMap(List<String> names) {
        Map<String, Integer> frequencies = new HashMap<>();
        for (String name : names) {
            if(!frequencies.containsKey(name)) {
                frequencies.put(name, 1);
            } else {
                frequencies.put(name, frequencies.get(name)+1);
            }
        }
        return frequencies;
    }

    @Override
    public boolean supports(Object type) {
        return false;
    }
}
