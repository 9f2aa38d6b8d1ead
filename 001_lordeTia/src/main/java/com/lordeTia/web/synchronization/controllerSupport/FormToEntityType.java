/*
 * Maps the workflow and resource type used by forms and URLs to the entity definition type stored
 * for a synchronization.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.synchronization.ServiceNowResourceType;

import org.springframework.stereotype.Component;

/**
 * Form and URL parameters are represented using a different type than the DB entities.
 */
@Component
public class FormToEntityType {

    public SnowEntityDefinitionType getEntityType(Workflow workflow, ServiceNowResourceType resourceType) {
        // A null workflow becomes REPLICATION before normalization, so normalize and the switch
        // below always see a non-null workflow.
        workflow = workflow != null ? workflow : Workflow.REPLICATION;
        return getSnowEntityDefinitionType(workflow, ServiceNowResourceType.normalize(resourceType, workflow));
    }

    /**
     * Backup and archive workflows reject VIEW with a LordeTiaException; every other workflow maps
     * each resource type to the entity type of the same kind. Each switch lists all three
     * constants, and a null resource type would make the switch throw NullPointerException.
     */
    private SnowEntityDefinitionType getSnowEntityDefinitionType(Workflow workflow, ServiceNowResourceType resourceType) {
        if (workflow == Workflow.BACKUP) {
            return switch (resourceType) {
                case TABLE -> SnowEntityDefinitionType.BACKUP;
                case VIEW -> throw new LordeTiaException("Invalid resource type.");
                case ATTACHMENT -> SnowEntityDefinitionType.BACKUP_ATTACHMENT;
            };
        } else if (workflow == Workflow.ARCHIVE) {
            return switch (resourceType) {
                case TABLE -> SnowEntityDefinitionType.ARCHIVE;
                case VIEW -> throw new LordeTiaException("Invalid resource type.");
                case ATTACHMENT -> SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
            };
        } else {
            return switch (resourceType) {
                case TABLE -> SnowEntityDefinitionType.TABLE;
                case VIEW -> SnowEntityDefinitionType.VIEW;
                case ATTACHMENT -> SnowEntityDefinitionType.ATTACHMENT;
            };
        }
    }
}
