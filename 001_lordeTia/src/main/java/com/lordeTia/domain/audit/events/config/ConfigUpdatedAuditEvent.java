/*
 * Audit event recording a change to one configuration property, with its key and its values before
 * and after; getData hands the three to the inherited getData helper as labelled pairs.
 */
package com.lordeTia.domain.audit.events.config;

import com.lordeTia.domain.audit.AuditEvent;

public class ConfigUpdatedAuditEvent extends AuditEvent {

    private final String propertyKey;
    private final String oldValue;
    private final String newValue;

    public ConfigUpdatedAuditEvent(String propertyKey, String oldValue, String newValue) {
        this.propertyKey = propertyKey;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    public String getData() {
        return getData("property", propertyKey, "oldValue", oldValue, "newValue", newValue).toString();
    }

}
