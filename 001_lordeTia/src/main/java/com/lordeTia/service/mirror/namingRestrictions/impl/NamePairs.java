/*
 * Ordered list of name pairs, with views that list the restricted names or map source names to
 * restricted names.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NamePairs extends LinkedList<NamePair> {


    public List<String> getRestrictedNames() {
        // Keeps list order and duplicates, which resolvers rely on to count repeats.
        List<String> values = new ArrayList<>(this.size());
        for (NamePair stringPair : this) {
            values.add(stringPair.getRestrictedName());
        }
        return values;
    }

    public Map<String, String> asMap() {
        // The map is unordered, and a repeated source name keeps its last restricted name.
        Map<String, String> map = new HashMap<>();
        for (NamePair pair : this) {
            map.put(pair.getName(), pair.getRestrictedName());
        }
        return map;
    }
}
