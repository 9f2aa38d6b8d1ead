/*
 * Runs a chain of test steps and treats TestCannotContinueException as an early stop that is
 * logged, not rethrown.
 */
package com.lordeTia.web.wizard.datatest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTestUtils {

    private static final Logger logger = LoggerFactory.getLogger(DataTestUtils.class);
    
    private DataTestUtils() {
        
    }

    public static void runSteps(Runnable runnable) {
        try {
            runnable.run();
        } catch (TestCannotContinueException e) {
            logger.info("Skipping the remaining steps.");
        }
    }

}
