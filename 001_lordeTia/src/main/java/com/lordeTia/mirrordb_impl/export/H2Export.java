/*
 * Contract for dumping H2 mirror databases, keyed to a debug property.
 */
package com.lordeTia.mirrordb_impl.export;

public interface H2Export {

    public static final String PROPERTY_NAME = "lordeTia.debug.dumpH2";

    public void export();
}
