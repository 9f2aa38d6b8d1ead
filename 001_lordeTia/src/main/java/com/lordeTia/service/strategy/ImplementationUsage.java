/*
 * Marks a bean as backend or frontend. Only FRONTEND carries a bean-name suffix, and BACKEND's is
 * null.
 */
package com.lordeTia.service.strategy;

public enum ImplementationUsage {
    BACKEND(null),
    FRONTEND("FrontendUsageBean");

    private final String suffix;

    ImplementationUsage(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
