/*
 * DialectUtils holds static helpers that build comma- or divider-separated SQL fragments in a
 * shared StringBuilder. Each helper writes the optional before text, then runs the appenders in
 * order, then writes the optional after text. A divider is written only between fragments and only
 * once something has been appended after the before text. Because of that rule, appenders that
 * write nothing at the start leave no leading divider.
 */
package com.lordeTia.mirrordb.dialect;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Abstract with a private constructor, so the class can be neither instantiated nor subclassed
 * outside itself.
 */
abstract class DialectUtils {

    private DialectUtils() {
    }

    public static void csvAppenders(StringBuilder sql, String before, List<Consumer<StringBuilder>> appenders, String after) {
        appenders(sql, before, appenders, after, ", ");
    }

    public static void appenders(StringBuilder sql, String before, List<Consumer<StringBuilder>> appenders, String after, String divider) {
        if (before != null) {
            sql.append(before);
        }
        // The length is recorded after before is written so that before does not count as content.
        // Example: before "SELECT ", with appenders that write nothing, then "a", then "b", gives
        // "SELECT a, b".
        int originalSqlLength = sql.length();
        for (int i = 0; i < appenders.size(); i++) {
            if (i != 0 && sql.length() > originalSqlLength) {
                sql.append(divider);
            }
            appenders.get(i).accept(sql);
        }
        if (after != null) {
            sql.append(after);
        }
    }

    /**
     * Calls the full item overload with empty before and after text.
     */
    public static <T> void appenders(StringBuilder sql, Iterable<T> items, List<BiConsumer<StringBuilder, T>> appenders, String divider) {
        appenders(sql, "", items, appenders, "", divider);
    }

    public static <T> void appenders(StringBuilder sql, String before, Iterable<T> items, List<BiConsumer<StringBuilder, T>> appenders, String after, String divider) {
        if (before != null) {
            sql.append(before);
        }
        int originalSqlLength = sql.length();
        Iterator<T> itemsIterator = items.iterator();
        int i = 0;
        while (itemsIterator.hasNext()) {
            T item = itemsIterator.next();

            for (int j = 0; j < appenders.size(); j++) {
                // The divider rule spans all items: only the first fragment of the first item goes
                // without a divider, and every later one needs something already written since the
                // start.
                if ((i != 0 || j != 0) && sql.length() > originalSqlLength) {
                    sql.append(divider);
                }
                appenders.get(j).accept(sql, item);
            }
            i++;
        }
        if (after != null) {
            sql.append(after);
        }
    }

    public static void appenders(StringBuilder sql, List<Consumer<StringBuilder>> appenders, String divider) {
        appenders(sql, "", appenders, "", divider);
    }

    public static void csvAppenders(StringBuilder sql, List<Consumer<StringBuilder>> appenders) {
        csvAppenders(sql, "", appenders, "");
    }

    /**
     * @param consumer Supposed to append stuff into the sql argument.
     */
    public static <T> void appendCsv(StringBuilder sql, Iterable<T> collection, Consumer<T> consumer) {
        // A null collection appends nothing. The consumer receives only the item, so it must write
        // to sql itself, while this method writes only the ", " between items.
        if (collection == null) {
            return;
        }
        int i = 0;
        for (T item : collection) {
            if (i > 0) {
                sql.append(", ");
            }
            consumer.accept(item);
            i++;
        }
    }

}
