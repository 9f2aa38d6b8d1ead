/*
 * Builds a one-line log description of a c3p0 pooled data source from its getters: the driver, URL
 * and user, plus the pool sizes, idle and checkout times, and connection-test settings.
 */
package com.lordeTia.database.c3p0;

import com.mchange.v2.c3p0.ComboPooledDataSource;

/**
 * Describes a c3p0 pool for the log: driver, URL, user and pool settings, never the password.
 */
public final class DataSourceLogger {

    /**
     * A private constructor, since the class only offers its static method.
     */
    private DataSourceLogger() {
    }

    public static String toString(ComboPooledDataSource dataSource) {
        // A null source gives the text "null" instead of throwing.
        if (dataSource == null) {
            return "null";
        }
        // The getters are read on each call, so the text shows the pool's settings at that moment.
        return "ComboPooledDataSource{"
                + "driverClass=" + dataSource.getDriverClass()
                + ", jdbcUrl=" + dataSource.getJdbcUrl()
                + ", user=" + dataSource.getUser()
                + ", minPoolSize=" + dataSource.getMinPoolSize()
                + ", initialPoolSize=" + dataSource.getInitialPoolSize()
                + ", maxPoolSize=" + dataSource.getMaxPoolSize()
                + ", maxIdleTime=" + dataSource.getMaxIdleTime()
                + ", checkoutTimeout=" + dataSource.getCheckoutTimeout()
                + ", preferredTestQuery=" + dataSource.getPreferredTestQuery()
                + ", testConnectionOnCheckout=" + dataSource.isTestConnectionOnCheckout()
                + ", testConnectionOnCheckin=" + dataSource.isTestConnectionOnCheckin()
                + ", idleConnectionTestPeriod=" + dataSource.getIdleConnectionTestPeriod()
                + ", connectionCustomizerClassName=" + dataSource.getConnectionCustomizerClassName()
                + "}";
    }
}
