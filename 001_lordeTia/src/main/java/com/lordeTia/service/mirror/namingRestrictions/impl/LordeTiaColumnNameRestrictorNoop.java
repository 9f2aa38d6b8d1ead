/*
 * Maps each name to itself, ignoring existingNames and mirrorDbId.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.LordeTiaColumnNameRestrictor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class LordeTiaColumnNameRestrictorNoop implements LordeTiaColumnNameRestrictor {
    @Override
    public Map<String, String> restrict(List<String> namesToRestrict, Set<String> existingNames, Long mirrorDbId) {
        // The linked map keeps input order, and duplicate names collapse into one entry. A null
        // list throws NullPointerException in the loop.
        HashMap<String, String> result = new LinkedHashMap<>();
        for (String name : namesToRestrict) {
            result.put(name, name);
        }
        return result;
    }
    @Override
    public boolean supports(Object type) {
        return false;
    }
}
