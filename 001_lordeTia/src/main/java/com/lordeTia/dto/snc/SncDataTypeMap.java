/*
 * Groups SncDataType entries by name into immutable lists that keep their input order, skipping a
 * null input list, null entries and null names. findByName returns an empty list for a null or
 * unknown name, so callers never receive null.
 */
package com.lordeTia.dto.snc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class SncDataTypeMap {

    private final ImmutableMap<String, ImmutableList<SncDataType>> map;

    public SncDataTypeMap(List<SncDataType> list) {

        if (list == null) {
            map = ImmutableMap.of();
            return;
        }

        Map<String, ImmutableList<SncDataType>> builderMap = Maps.newHashMapWithExpectedSize(list.size());
        for (SncDataType sncDataType : list) {
            if (sncDataType != null && sncDataType.getName() != null) {
                // The empty list seeded here lets concat append; names a, b, a give a with the
                // first and third entries and b with the second, and each append rebuilds the
                // whole list.
                builderMap.putIfAbsent(sncDataType.getName(), ImmutableList.of());
                builderMap.put(sncDataType.getName(), concat(builderMap.get(sncDataType.getName()), sncDataType));
            }
        }

        map = ImmutableMap.copyOf(builderMap);
    }

    private <T> ImmutableList<T> concat(ImmutableList<T> list, T item) {
        // Compares by identity with the empty list seeded in the constructor; both branches give
        // the same contents.
        if (list == ImmutableList.of()) {
            return ImmutableList.of(item);
        }

        ImmutableList.Builder<T> builder = ImmutableList.builder();
        return builder.addAll(list).add(item).build();
    }

    public ImmutableSet<Map.Entry<String, ImmutableList<SncDataType>>> getEntrySet() {
        return map.entrySet();
    }

    public ImmutableList<SncDataType> findByName(String name) {
        if (name == null) {
            return ImmutableList.of();
        }

        return map.getOrDefault(name, ImmutableList.of());
    }
}
