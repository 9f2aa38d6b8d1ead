/*
 * Builds a table name by joining a non-empty prefix and the table name with an underscore, keeping
 * the bare name otherwise; equality, hashing and toString use only that joined string.
 */
package com.lordeTia.domain.snow.tableMetaData;

import java.util.Objects;

/**
 * Represents a prefixed table name. The prefixed name is the name prefixed by the prefix and an underscore.
 */

public class PrefixedTableName {

    private static final String PREFIX_SEPARATOR = "_";


    private final String prefixedName;
    private final String prefix;

    public PrefixedTableName(String tableName, String prefix) {
        // Null and empty prefixes both become "", so getPrefix never returns null; ("orders", "x")
        // gives "x_orders", while ("orders", null) gives "orders".
        String prefixToUse = "";
        if (prefix != null && !"".equals(prefix)) {
            prefixToUse = prefix;
        }
        this.prefix = prefixToUse;
        if (!this.prefix.isEmpty()) {
            this.prefixedName = this.prefix + PREFIX_SEPARATOR + tableName;
        } else {
            this.prefixedName = tableName;
        }
    }

    public String getPrefixedName() {
        return prefixedName;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            {return true;}
        if (!(o instanceof PrefixedTableName that))
            {return false;}
        // Only the joined string is compared, so ("b_c", "a") and ("c", "a_b") are equal because
        // both give "a_b_c".
        return Objects.equals(prefixedName, that.prefixedName);
    }

    @Override
    public int hashCode() {
        return prefixedName != null ? prefixedName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getPrefixedName();
    }
}
