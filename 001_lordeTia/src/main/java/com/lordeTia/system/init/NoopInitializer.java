package com.lordeTia.system.init;

/**
 * Initializer doing nothing.
 */
public class NoopInitializer implements Initializer {

    /**
     * Lets an Initializer dependency be satisfied without any startup work.
     */
    @Override
    public void init() {
        //DO NOTHING!
    }
}
