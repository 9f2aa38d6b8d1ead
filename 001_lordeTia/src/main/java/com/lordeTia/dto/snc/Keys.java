/*
 * Holds an ordered list of Key records plus an optional lastSysIdUnfiltered marker; a non-null
 * marker is what makes an instance count as filtered. Instances come only from the static
 * factories. These return one shared EMPTY instance for empty, unmarked input, and otherwise wrap
 * a list built from the input. The sys ids can be read back as comma-separated text, as sets or
 * lists, or split into groups, and join concatenates two instances while keeping the greater
 * marker. Jackson builds instances through KeysFromServiceNowRestApiJsonDeserializer.
 */
package com.lordeTia.dto.snc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.impl.rest.json.deserializers.KeysFromServiceNowRestApiJsonDeserializer;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = KeysFromServiceNowRestApiJsonDeserializer.class)
public class Keys implements Iterable<Key> {
    /**
     * Assumed length of one key, used only to size buffers and lists.
     */
    private static final int DEFAULT_KEY_SIZE = 32;
    private static final Keys EMPTY = new Keys(List.of(), null);

    private final List<Key> list;
    private final String lastSysIdUnfiltered;

    private Keys(List<Key> safeKeys, String lastSysIdUnfiltered) {
        this.list = safeKeys;
        this.lastSysIdUnfiltered = lastSysIdUnfiltered;
    }

    public static Keys fromCommaSeparatedKeys(String commaSeparatedKeys) {
        if(commaSeparatedKeys == null || commaSeparatedKeys.isEmpty()) {
            return EMPTY;
        } else {
            // Treats each key as 32 characters plus a comma; two 32-character keys joined by a
            // comma have length 65, and (65 + 1) / 32 = 2.
            int expectedNumberOfValues = (commaSeparatedKeys.length() + 1) / DEFAULT_KEY_SIZE;
            return new Keys(
                    StringUtilsExtension.csvAsList(
                            commaSeparatedKeys, expectedNumberOfValues, it -> new Key(it, null, null)
                    ), null
            );
        }
    }

    public static Keys fromSysIdCollection(Collection<String> sysIds) {
        if(sysIds == null || sysIds.isEmpty()) {
            return EMPTY;
        } else {
            var keys = new ArrayList<Key>(sysIds.size());
            for (String sysId : sysIds) {
                keys.add(new Key(sysId, null, null));
            }
            return new Keys(keys, null);
        }
    }

    public static Keys fromKeysCollection(Collection<Key> keysToAdd) {
        return fromKeysCollection(keysToAdd, null);
    }

    public static Keys fromKeysCollection(Collection<Key> keysToAdd, String lastSysIdUnfiltered) {
        if (keysToAdd == null || keysToAdd.isEmpty()) {
            // Empty input with a marker still yields a new filtered instance so the marker is
            // kept; without a marker, the shared EMPTY is returned.
            return lastSysIdUnfiltered == null ? EMPTY : new Keys(List.of(), lastSysIdUnfiltered);
        }
        // Copies the input so later changes to the caller's collection don't reach this instance.
        return new Keys(new ArrayList<>(keysToAdd), lastSysIdUnfiltered);
    }

    public static Keys empty() {
        return EMPTY;
    }

    public String getCommaSeparatedKeys() {
        return getCommaSeparatedKeys(new SysIdIterator(list.iterator()), list.size());
    }

    public static String getCommaSeparatedKeysFromSysIdsCollection(Collection<String> sysIds) {
        if(sysIds == null) {
            return "";
        }
        return getCommaSeparatedKeys(sysIds.iterator(), sysIds.size());
    }

    /**
     * Serves both public variants. The first value is taken apart so a single key returns without
     * building a buffer, and a lone null becomes "".
     */
    private static String getCommaSeparatedKeys(Iterator<String> iterator, int itemCount) {
        if (!iterator.hasNext()) {
            return "";
        }
        String firstValue = iterator.next();
        if(!iterator.hasNext()) {
            return firstValue != null ? firstValue : "";
        }
        int valueLength = firstValue != null ? firstValue.length() : DEFAULT_KEY_SIZE;
        // Capacity is one key width plus a comma per item, minus the final comma; three
        // 32-character keys give 33 * 3 - 1 = 98. When the first value is null, the default key
        // width is assumed.
        StringBuilder sb = new StringBuilder((valueLength + 1) * itemCount - 1);
        sb.append(firstValue);
        while (iterator.hasNext()) {
            sb.append(",").append(iterator.next());
        }
        return sb.toString();
    }

    /**
     * Adapts a Key iterator into one over sys ids, giving null for a null key, so
     * getCommaSeparatedKeys can serve both Keys and plain string collections.
     */
    public static class SysIdIterator implements Iterator<String> {
        private final Iterator<Key> keyIterator;

        public SysIdIterator(Iterator<Key> keyIterator) {
            this.keyIterator = keyIterator;
        }

        @Override
        public boolean hasNext() {
            return keyIterator.hasNext();
        }

        @Nullable
        @Override
        public String next() {
            Key nextKey = keyIterator.next();
            if (nextKey == null) {
                return null;
            }
            return nextKey.sysId();
        }

        @Override
        public void remove() {
            keyIterator.remove();
        }
    }

    public Integer getCount() {
        return list.size();
    }

    public Set<String> toSet() {
        return listToCollection(Sets.newHashSetWithExpectedSize(list.size()));
    }

    public Set<String> toOrderedSet() {
        return listToCollection(Sets.newLinkedHashSetWithExpectedSize(list.size()));
    }

    public List<String> toList() {
        return listToCollection(new ArrayList<>(list.size()));
    }

    /**
     * Fills the given collection with each key's sys id in list order; a hash set drops
     * duplicates, and the linked set keeps first occurrences in order.
     */
    private <T extends Collection<String>> T listToCollection(T collection) {
        list.forEach(key -> collection.add(key.sysId()));
        return collection;
    }

    /**
     * Returns an empty string rather than null when there are no keys, as getLast does too.
     */
    public String getFirst() {
        return list.isEmpty() ? "" : list.getFirst().sysId();
    }

    public String getLast() {
        return list.isEmpty() ? "" : list.getLast().sysId();
    }

    public Keys join(Keys keys) {
        var newList = new ArrayList<Key>(list.size() + keys.getCount());
        newList.addAll(this.list);
        newList.addAll(keys.list);

        String lastSysIdUnfiltered;
        // Keeps whichever marker is non-null; when both are set, it keeps the one that sorts
        // greater by String.compareTo, so "b" wins over "a".
        if (this.lastSysIdUnfiltered == null) {
            lastSysIdUnfiltered = keys.lastSysIdUnfiltered;
        } else {
            if (keys.lastSysIdUnfiltered == null) {
                lastSysIdUnfiltered = this.lastSysIdUnfiltered;
            }
            else {
                lastSysIdUnfiltered = this.lastSysIdUnfiltered.compareTo(keys.lastSysIdUnfiltered) >= 0
                        ? this.lastSysIdUnfiltered : keys.lastSysIdUnfiltered;
            }
        }

        return new Keys(newList, lastSysIdUnfiltered);
    }

    /**
     * Splits in order into groups of groupSize, with the last group possibly smaller: five keys in
     * groups of 2 give 2, 2 and 1. Each group is built without a marker, so the parts are
     * unfiltered even when this instance is filtered. A groupSize of zero or less gives an empty
     * list.
     */
    public List<Keys> partition(int groupSize) {
        List<Keys> split;
        if (groupSize > 0) {
            // Lists.partition() returns lists of Key, so each one is wrapped back into Keys
            var partitions = Lists.partition(this.list, groupSize);
            split = new ArrayList<>(partitions.size());
            for (var partition : partitions) {
                split.add(Keys.fromKeysCollection(partition));
            }
        } else {
            split = List.of();
        }
        return split;
    }

    public boolean isFiltered() {
        return lastSysIdUnfiltered != null;
    }

    public String getLastSysIdUnfiltered() {
        return lastSysIdUnfiltered;
    }

    @Override
    public String toString() {
        return "Keys(filtered="+isFiltered()+", size="+list.size()+")";    
    }

    @Override
    public Iterator<Key> iterator() {
        return list.iterator();
    }
    
}
