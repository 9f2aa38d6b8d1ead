/*
 * Mutable holder for the choices made when creating several synchronizations at once: workflow,
 * resource and entity type, data format, the two mirror ids, and the selected objects as strings.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.web.synchronization.ServiceNowResourceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Form of bulk create supports
 *
 */
public class BulkCreateForm {

    private Workflow workflow;

    private ServiceNowResourceType resourceType;

    private DataFormat dataFormat;

    /**
     * mirrorDbId and mirrorFsId are nullable Long ids, and nothing here requires either of them to
     * be set.
     */
    private Long mirrorDbId;

    private Long mirrorFsId;

    private SnowEntityDefinitionType entityType;

    /**
     * Starts as an empty list, so a new form returns an empty list rather than null;
     * setSelectedObjects replaces the reference, so passing null makes the getter return null.
     */
    private List<String> selectedObjects = new ArrayList<>();

    /**
     * Leaves every field except selectedObjects null.
     */
    public BulkCreateForm() {
    }

    /**
     * Sets only the workflow; the other fields stay null and selectedObjects stays empty.
     */
    public BulkCreateForm(Workflow workflow) {
        this.workflow = workflow;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public ServiceNowResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ServiceNowResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public SnowEntityDefinitionType getEntityType() {
        return entityType;
    }

    public void setEntityType(SnowEntityDefinitionType entityType) {
        this.entityType = entityType;
    }

    public List<String> getSelectedObjects() {
        return selectedObjects;
    }

    public void setSelectedObjects(List<String> selectedObjects) {
        this.selectedObjects = selectedObjects;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public Long getMirrorDbId() {
        return mirrorDbId;
    }

    public void setMirrorDbId(Long mirrorDbId) {
        this.mirrorDbId = mirrorDbId;
    }

    public Long getMirrorFsId() {
        return mirrorFsId;
    }

    public void setMirrorFsId(Long mirrorFsId) {
        this.mirrorFsId = mirrorFsId;
    }
}
