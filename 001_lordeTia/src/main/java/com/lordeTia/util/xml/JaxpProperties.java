/*
 * Sets JVM-wide JAXP system properties: it raises both entity size limits to 50,000,000 bytes
 * unless they are already configured, and clears external DTD, schema and stylesheet access.
 */
package com.lordeTia.util.xml;

public class JaxpProperties {

    public static final long DEFAULT_MAX_SOAP_RESPONSE_SIZE_BYTES = 50_000_000;

    private JaxpProperties() {}

    public static void increaseDefaultLimits() {
        if (System.getProperty("jdk.xml.totalEntitySizeLimit") == null) {
            System.setProperty("jdk.xml.totalEntitySizeLimit", String.valueOf(DEFAULT_MAX_SOAP_RESPONSE_SIZE_BYTES));
        }
        if (System.getProperty("jdk.xml.maxGeneralEntitySizeLimit") == null) {
            System.setProperty("jdk.xml.maxGeneralEntitySizeLimit", String.valueOf(DEFAULT_MAX_SOAP_RESPONSE_SIZE_BYTES));
        }
        // These three are overwritten unconditionally, unlike the limits above; an empty value
        // permits no external protocol.
        System.setProperty("jdk.xml.accessExternalDTD", "");
        System.setProperty("jdk.xml.accessExternalSchema", "");
        System.setProperty("jdk.xml.accessExternalStylesheet", "");
    }
}
