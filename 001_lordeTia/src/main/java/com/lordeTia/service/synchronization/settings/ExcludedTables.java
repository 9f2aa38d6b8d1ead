/*
 * Supplies the table names that synchronization should exclude.
 */
package com.lordeTia.service.synchronization.settings;

import java.util.Set;

public interface ExcludedTables {

    public Set<String> asSet() ;
}
