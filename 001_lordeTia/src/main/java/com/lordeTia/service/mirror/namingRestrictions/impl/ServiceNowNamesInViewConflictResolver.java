/*
 * Makes restricted names unique within one view by suffixing repeats with "_" and a counter. Every
 * input restricted name is reserved before the single ordered pass, so a generated suffix never
 * takes a name that appears in the input. Each generated name is also reserved as it is issued.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ConflictResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowNamesInViewConflictResolver implements ConflictResolver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public boolean supports(Object type) {
        return false;
    }

    /**
     * The first occurrence keeps its restricted name, and later ones get the next free of "_0", "_1" and so on,
     * e.g. "a", "a", "a" gives "a", "a_0", "a_1". existingNames is ignored, and a repeated source
     * name keeps its last value.
     */
    @Override
    public Map<String, String> resolveConflictsAsMap(NamePairs names, Set<String> existingNames) {
        if(logger.isDebugEnabled())
            logger.debug("Resolving conflicts in view. Using {}.", getClass().getSimpleName());

        // The linked map keeps the order in which source names first appear.
        HashMap<String, String> map = new LinkedHashMap<>();
        HashMap<String, Integer> frequencies = new HashMap<>();
        Set<String> usedNames = new HashSet<>();
        // Reserving every input name up front lets "a", "a_0", "a" give "a", "a_0", "a_1" instead
        // of clashing on "a_0".
        for (NamePair name : names)
            usedNames.add(name.getRestrictedName());
        for (NamePair name : names) {
            if(!frequencies.containsKey(name.getRestrictedName()))
                frequencies.put(name.getRestrictedName(), 0);
            int frequency = frequencies.get(name.getRestrictedName()) + 1;
            frequencies.put(name.getRestrictedName(), frequency);
            if(frequency > 1) {
                // The search starts at frequency minus 2, so the third occurrence tries "_1" first
                // and moves past any suffix already reserved.
                int suffix = frequency - 2;
                while(usedNames.contains(name.getRestrictedName() + '_' + suffix))
                    suffix++;
                // The issued name is reserved so that no later occurrence can receive it.
                usedNames.add(name.getRestrictedName() + '_' + suffix);
                map.put(name.getName(), name.getRestrictedName() + '_' + suffix);
            }
            else
                map.put(name.getName(), name.getRestrictedName());
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Resolved conflicts:");
            for (Map.Entry<String, String> e : map.entrySet()) {
                logger.debug("{} -> {}", e.getKey(), e.getValue());
            }
        }
        return map;
    }
}
