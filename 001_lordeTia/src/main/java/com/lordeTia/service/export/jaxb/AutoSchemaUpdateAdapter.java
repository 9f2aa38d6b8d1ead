/*
 * Converts the auto schema update setting between its XML text and AutoSchemaUpdate, accepting
 * boolean-style text as well as enum names and writing enum names back.
 */
package com.lordeTia.service.export.jaxb;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB Adapter between string and {@link AutoSchemaUpdate}.
 */
public class AutoSchemaUpdateAdapter extends XmlAdapter<String, AutoSchemaUpdate> {

    @Override
    public AutoSchemaUpdate unmarshal(String input) throws Exception {
        if (Boolean.TRUE.toString().equalsIgnoreCase(input) || "1".equals(input)) {
            return AutoSchemaUpdate.ENABLED;

        } else if (Boolean.FALSE.toString().equalsIgnoreCase(input) || "0".equals(input) || input == null || "".equals(input)) {
            return AutoSchemaUpdate.DISABLED;

        } else {
            // Any other text must match a constant name exactly or valueOf throws
            // IllegalArgumentException; null and empty never reach here.
            return AutoSchemaUpdate.valueOf(input);
        }
    }

    @Override
    public String marshal(AutoSchemaUpdate autoSchemaUpdate) throws Exception {
        if (autoSchemaUpdate == null) {
            // A missing value is written as DISABLED.
            return AutoSchemaUpdate.DISABLED.name();
        }
        return autoSchemaUpdate.name();
    }

}
