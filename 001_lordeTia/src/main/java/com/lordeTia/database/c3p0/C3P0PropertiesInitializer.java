/*
 * Sets a default of "30" for the isValid timeout used by c3p0's default connection tester, through
 * the static init entry point.
 */
package com.lordeTia.database.c3p0;

import com.mchange.v2.c3p0.cfg.C3P0Config;
import com.mchange.v2.cfg.MultiPropertiesConfig;

import java.util.Properties;

public class C3P0PropertiesInitializer {
    private static final String IS_VALID_TIMEOUT_KEY = "com.mchange.v2.c3p0.impl.DefaultConnectionTester.isValidTimeout";

    public static void init() {
        initIsValidTimeoutProperty();
    }

    private static void initIsValidTimeoutProperty() {
        String value = System.getProperty(IS_VALID_TIMEOUT_KEY);
        // A value already given as a JVM system property wins, and c3p0's main config is then left
        // untouched.
        if(value != null) {
            return;
        }
        Properties mainProps = new Properties();
        mainProps.setProperty(IS_VALID_TIMEOUT_KEY, "30");
        // Otherwise the main config is refreshed from one properties source that holds only this
        // key.
        C3P0Config.refreshMainConfig(new MultiPropertiesConfig[]{MultiPropertiesConfig.fromProperties(mainProps)}, "LordeTia C3P0 default properties");
    }
}
