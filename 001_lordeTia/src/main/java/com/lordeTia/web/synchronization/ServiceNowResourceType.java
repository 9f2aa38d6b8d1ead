/*
 * Lists the kinds of resource a synchronization can target and maps each one to its entity
 * definition type, whose key and code it exposes. Static helpers give the kinds allowed per
 * workflow, replace an unsupported kind with TABLE, and name the feature that gates attachments.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.features.Feature;

import java.util.List;
import java.util.Optional;

public enum ServiceNowResourceType {
    TABLE, VIEW, ATTACHMENT;

    public String getKey() {
        return getEntity().getKey();
    }

    public SnowEntityDefinitionType getEntity() {
        // The exhaustive switch expression has no default, so adding a constant without a matching
        // case fails compilation.
        return switch (this) {
            case TABLE -> SnowEntityDefinitionType.TABLE;
            case VIEW -> SnowEntityDefinitionType.VIEW;
            case ATTACHMENT -> SnowEntityDefinitionType.ATTACHMENT;
        };
    }

    public String getName() {
        return name();
    }

    public String getCode() {
        return getEntity().getCode();
    }

    public static List<ServiceNowResourceType> forWorkflow(Workflow workflow) {
        return switch (workflow) {
            case REPLICATION -> List.of(TABLE, VIEW, ATTACHMENT);
            case BACKUP, ARCHIVE -> List.of(TABLE, ATTACHMENT);
        };
    }

    /**
     * With no workflow the input is returned unchanged, even when it is null. Otherwise a null or
     * disallowed kind falls back to TABLE; for example, VIEW with BACKUP gives TABLE.
     */
    public static ServiceNowResourceType normalize(ServiceNowResourceType resourceType, Workflow workflow) {
        if (workflow == null) {
            return resourceType;
        }

        if (resourceType == null || !forWorkflow(workflow).contains(resourceType)) {
            return TABLE;
        }

        return resourceType;
    }

    /**
     * Only ATTACHMENT is gated. With ARCHIVE it maps to ARCHIVE_ATTACHMENTS and with REPLICATION
     * to ATTACHMENTS. Every other pair, including ATTACHMENT with BACKUP, gives an empty Optional.
     */
    public static Optional<Feature> asFeature(Workflow workflow, ServiceNowResourceType resourceType) {
        Feature feature = null;
        if (resourceType == ATTACHMENT && workflow == Workflow.ARCHIVE) {
            feature = Feature.ARCHIVE_ATTACHMENTS;
        } else if (resourceType == ATTACHMENT && workflow == Workflow.REPLICATION) {
            feature = Feature.ATTACHMENTS;
        }

        return Optional.ofNullable(feature);
    }
}
