/*
 * Tells whether aggregate queries can be used, through the default service or a given one.
 */
package com.lordeTia.ws;

public interface SncAggregatePluginTester {

    boolean isAvailable();
    boolean isAvailable(SncService sncService);

}
