/*
 * Immutable pairing of a source column name with its restricted name, which conflict resolvers
 * read in list order.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

public class NamePair {

    private final String name;
    private final String restrictedName;

    public NamePair(String name, String restrictedName) {
        this.name = name;
        this.restrictedName = restrictedName;
    }

    public String getName() {
        return name;
    }

    public String getRestrictedName() {
        return restrictedName;
    }
}
