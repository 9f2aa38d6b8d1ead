package com.lordeTia.domain.database;

/**
 * Kind of a mirror endpoint: a database, or a file system (local directory or cloud storage).
 * The code is the constant name, which forms and connection infos carry as text.
 */
public enum EndpointType {
    DATABASE,
    FILE_SYSTEM;

    public String getCode() {
        return name();
    }
}
