/*
 * Contract returning a text description of a database's metadata.
 */
package com.lordeTia.dao;

public interface ConfigDbDao {
    String getMetadata();
}
