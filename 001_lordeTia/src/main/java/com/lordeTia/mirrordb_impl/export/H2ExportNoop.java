/*
 * An export implementation whose export call does nothing.
 */
package com.lordeTia.mirrordb_impl.export;

public class H2ExportNoop implements H2Export {

    @Override
    public void export() {
        // noop
    }
}
