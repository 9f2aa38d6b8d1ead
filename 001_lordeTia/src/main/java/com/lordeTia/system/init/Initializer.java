package com.lordeTia.system.init;

/**
 * Common interface for initialization beans.
 */
public interface Initializer {

    /**
     * InitializerImpl calls each injected Initializer once, on the first context refresh, in fixed
     * order.
     */
    void init();
}
