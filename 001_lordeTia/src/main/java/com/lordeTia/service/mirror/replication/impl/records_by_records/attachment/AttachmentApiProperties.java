/*
 * Reads the attachment API switches from the application properties, along with the configured
 * service API type. isEnabledForTable combines the global switch with an optional per-table
 * include list. getApiType maps the required type property to the ApiType enum.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.impl.ApiType;

import org.springframework.stereotype.Component;

@Component
public class AttachmentApiProperties {

    private final PropertiesAccessor propertiesAccessor;

    public AttachmentApiProperties(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    public Boolean isEnabled() {
        return propertiesAccessor.getBooleanProperty(
                "lordeTia.attachment.attachmentApi.enabled",
                false
        );
    }

    public Boolean isBatchingEnabled() {
        return propertiesAccessor.getBooleanProperty(
                "lordeTia.attachment.attachmentApi.batch.enabled",
                false
        );
    }

    public Boolean isEnabledForTable(String objectName) {
        // first check global switch
        if (false == isEnabled()) {
            return false;
        }

        // then check table-specific include list
        String value = propertiesAccessor.getProperty(
                "lordeTia.attachment.attachmentApi.includes",
                String.class,
                ""
        );

        ImmutableSet<String> tables = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(value);

        // An empty include set enables every table; otherwise only exact names in it qualify. For
        // example, an include list of incident and task leaves out problem.
        return tables.isEmpty() || tables.contains(objectName);
    }

    public ApiType getApiType() {
        var apiTypeStr = propertiesAccessor.getRequiredProperty("serviceNow.api.type");

        // The value is upper-cased before Enum.valueOf, so letter case does not matter, but a name
        // with no matching constant throws IllegalArgumentException.
        return ApiType.valueOf(apiTypeStr.toUpperCase());
    }
}
