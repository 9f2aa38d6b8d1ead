package com.lordeTia.database.util;

/**
 * Tells whether large text columns are mapped as CLOB (as @Lob would) or as VARCHAR. CLOB is the
 * default; the JVM property lordeTia.jpa.useLobAnnotation=false maps them as VARCHAR. The value is
 * read when asked, so it must be set before Hibernate builds its types.
 */
public final class JpaLobAnnotationUsage {

    public static final String PROPERTY = "lordeTia.jpa.useLobAnnotation";

    private JpaLobAnnotationUsage() {
    }

    public static boolean useJpaLobAnnotation() {
        return Boolean.parseBoolean(System.getProperty(PROPERTY, "true"));
    }
}
