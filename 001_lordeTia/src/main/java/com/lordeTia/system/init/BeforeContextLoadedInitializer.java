/*
 * Contract for a single no-argument init callback, kept separate from Initializer.
 */
package com.lordeTia.system.init;

public interface BeforeContextLoadedInitializer {
    void init();
}
