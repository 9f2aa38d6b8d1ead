/*
 * Holds the choices made when creating a synchronization: workflow, resource type, data format,
 * optional mirror ids, a selected object and an entity type. The workflow-only constructor derives
 * the other two main values, while the full constructor passes the given format through
 * DataFormats.normalizeDataFormat. Setters assign values as given with no normalization, so a
 * format set later is not checked against the workflow or resource type. The static isEmpty treats
 * a null form, or one whose seven fields are all null, as empty.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.DataFormats;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.web.synchronization.ServiceNowResourceType;

public class CreateSynchronizationForm {

    private Workflow workflow;
    private ServiceNowResourceType resourceType;
    private DataFormat dataFormat;
    private Long mirrorDbId;
    private Long mirrorFsId;
    private String selectedObject;
    private SnowEntityDefinitionType entityType;

    public CreateSynchronizationForm(){
    }

    public CreateSynchronizationForm(Workflow workflow){
        this.workflow = workflow;
        // The resource type is the first entry ServiceNowResourceType.forWorkflow gives for this
        // workflow, and it must be assigned before the next line, which uses it to pick the
        // default format.
        this.resourceType = ServiceNowResourceType.forWorkflow(workflow).getFirst();
        this.dataFormat = DataFormats.getDefault(workflow, resourceType);
    }

    public CreateSynchronizationForm(Workflow workflow, ServiceNowResourceType resourceType, DataFormat dataFormat) {
        // Delegates with both mirror ids left null.
        this(workflow, resourceType, dataFormat, null, null);
    }

    public CreateSynchronizationForm(Workflow workflow, ServiceNowResourceType resourceType, DataFormat dataFormat, Long mirrorDbId, Long mirrorFsId) {
        this.workflow = workflow;
        this.resourceType = resourceType;
        // Normalization uses the workflow and resource type arguments, so the stored format
        // depends on both.
        this.dataFormat = DataFormats.normalizeDataFormat(workflow, resourceType, dataFormat);
        this.mirrorDbId = mirrorDbId;
        this.mirrorFsId = mirrorFsId;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public ServiceNowResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ServiceNowResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setMirrorDbId(Long mirrorDbId) {
        this.mirrorDbId = mirrorDbId;
    }

    public Long getMirrorDbId() {
        return mirrorDbId;
    }

    public void setMirrorFsId(Long mirrorFsId) {
        this.mirrorFsId = mirrorFsId;
    }

    public Long getMirrorFsId() {
        return mirrorFsId;
    }

    public SnowEntityDefinitionType getEntityType() {
        return entityType;
    }

    public void setEntityType(SnowEntityDefinitionType entityType) {
        this.entityType = entityType;
    }

    public String getSelectedObject() {
        return selectedObject;
    }

    public void setSelectedObject(String selectedObject) {
        this.selectedObject = selectedObject;
    }

    /**
     * Because && binds tighter than ||, this is true for a null form or when every field is null;
     * a form with only entityType set is not empty.
     */
    public static boolean isEmpty(CreateSynchronizationForm form) {
        return form == null || form.workflow == null && form.resourceType == null && form.dataFormat == null && form.mirrorDbId == null && form.mirrorFsId == null && form.selectedObject == null && form.entityType == null;
    }

    @Override
    public String toString() {
        // The text leaves out resourceType, mirrorFsId and entityType.
        return "CreateSynchronizationForm [" +
                "selectedObject=" + selectedObject +
                ", workflow = " + workflow +
                ", dataFormat = " + dataFormat +
                ", mirrorDbId = " + mirrorDbId +
                "]";
    }
}
