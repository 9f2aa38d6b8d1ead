/*
 * Value that pairs a column name with its sysId. Both are required at construction.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.springframework.util.Assert;

public record ChangedColumn(String name, String sysId) {

    /**
     * A null name or sysId throws IllegalArgumentException, so equality never meets null
     * components.
     */
    public ChangedColumn {
        Assert.notNull(name, "Name must not be null");
        Assert.notNull(sysId, "SysId must not be null");
    }

    /**
     * Compares both components; the record's generated hashCode uses the same two, which keeps
     * hash-based lookups consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChangedColumn that)) return false;

        if (!Objects.equals(name, that.name)) return false;
        return Objects.equals(sysId, that.sysId);
    }

    @NonNull
    @Override
    public String toString() {
        return "ChangedColumn{" +
                "name='" + name + '\'' +
                ", sysId='" + sysId + '\'' +
                '}';
    }
}
