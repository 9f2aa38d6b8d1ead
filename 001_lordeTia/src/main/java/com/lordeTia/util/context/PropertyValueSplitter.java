/*
 * Splits a comma-separated property value into trimmed entries, returned as a Set or as a List
 * copied from that Set. Null or empty input gives an immutable empty collection.
 */
package com.lordeTia.util.context;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class PropertyValueSplitter {

    /**
     * The List is built from the Set, so duplicates are removed and the order follows the HashSet
     * rather than the input. For example, "b, a, b" gives the two entries "a" and "b" in no fixed
     * order.
     */
    public static List<String> splitCsvValueAsList(String value) {
        return returnCollection(value, Collections.emptyList(),
            () -> new ArrayList<>(splitCsvValueAsSet(value)));
    }

    public static Set<String> splitCsvValueAsSet(String value) {
        return returnCollection(value, Collections.emptySet(), () -> {
            Set<String> result;

            if (value != null && !value.isEmpty()) {
                result = Sets.newHashSetWithExpectedSize(value.length());
                // String.split drops trailing empty chunks, so "a,b," gives two entries. A blank
                // chunk in the middle still yields an empty string: "a, ,b" gives {"a", "", "b"}.
                String[] chunks = value.split(",");

                for (String chunk: chunks) {
                    if (chunk != null) {
                        result.add(chunk.trim());
                    }
                }
            } else {
                result = Sets.newHashSetWithExpectedSize(0);
            }

            return result;
        });
    }

    private static <T> T returnCollection(String value, T emptyCollection, Supplier<T> supplier) {
        // The supplier runs only for non-null, non-empty input. Otherwise the prebuilt empty
        // collection is returned.
        return (value != null && !"".equals(value)) ? supplier.get() : emptyCollection;
    }

}
