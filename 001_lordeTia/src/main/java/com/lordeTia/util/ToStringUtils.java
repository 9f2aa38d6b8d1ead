package com.lordeTia.util;

import java.util.Collection;
import java.util.Iterator;

public class ToStringUtils {

    private ToStringUtils() {
    }

    private static final String NOT_SHOWING_EMPTY_PASSWORD = "Not showing the password. Was not set.";
    private static final String NOT_SHOWING_NON_EMPTY_PASSWORD = "Not showing the password. Was set.";
    private static final int MAX_COLLECTION_ITEMS = 10;

    /**
     * Hides the password so that ToString() methods do not print it, telling only whether it was set.
     *
     * @param password given password to be hided
     * @return given password is returned as "hidden"
     */
    public static String hidePassword(String password) {
        // The output only shows whether a password was set; "" counts as not set.
        if (password == null || "".equals(password)) {
            return NOT_SHOWING_EMPTY_PASSWORD;
        } else {
            return NOT_SHOWING_NON_EMPTY_PASSWORD;
        }
    }

    /**
     * Safely prints a collection. It will only print first page of the collection
     * and the number of items that were not shown.
     *
     * @param collection collection we want to display
     * @return string representation of the collection with only its first elements.
     */
    public static String collectionToString(Collection<?> collection) {
        return collectionToString(collection, MAX_COLLECTION_ITEMS);
    }

    /**
     * Safely prints a collection. It will only print first page of the collection
     * and the number of items that were not shown.
     * @param collection collection we want to display
     * @param maxItemsToPrint number of items we want to display. Should be some small number. Collection items will be converted to string as well.
     * @return string representation of the collection with only its first elements.
     */
    public static String collectionToString(Collection<?> collection, int maxItemsToPrint) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        // A null collection throws NullPointerException. Null items print as "null".
        Iterator<?> iterator = collection.iterator();
        for (int i = 0; iterator.hasNext() && i < maxItemsToPrint; i++) {
            Object item = iterator.next();
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        // Example: 12 items with max 10 gives "[i1, ..., i10, not showing remaining items (2)]".
        // With max 0 the text begins "[, not".
        if (collection.size() > maxItemsToPrint) {
            int remaining = collection.size() - maxItemsToPrint;
            sb.append(", not showing remaining items (").append(remaining).append(")");
        }

        sb.append("]");
        return sb.toString();
    }

}
