package com.lordeTia.service.mirror;

import java.util.Objects;

/**
 * A system column of a mirrored object, named as in the source (e.g. "sys_id", or "inc_sys_id" for
 * a view table with prefix "inc").
 */
public class SysColumn {

    private final String name;

    public SysColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SysColumn other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
