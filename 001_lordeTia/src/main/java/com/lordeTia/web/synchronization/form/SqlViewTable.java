/*
 * Holds a name and a boxed exists flag, both final and set once in the constructor; exists may be
 * null.
 */
package com.lordeTia.web.synchronization.form;

public class SqlViewTable {
    private final String name;
    private final Boolean exists;

    public SqlViewTable(String name, Boolean exists) {
        this.name = name;
        this.exists = exists;
    }

    public String getName() {
        return name;
    }

    public Boolean getExists() {
        return exists;
    }
}
