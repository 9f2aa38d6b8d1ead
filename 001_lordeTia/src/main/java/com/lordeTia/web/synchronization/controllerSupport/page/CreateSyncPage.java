/*
 * Builds the create-synchronization page URL from a form. The form's workflow, data format,
 * resource type, selected object and both mirror ids become request parameters, which ParamUtils
 * builds from name and value pairs.
 */
package com.lordeTia.web.synchronization.controllerSupport.page;

import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.utils.ParamUtils;

public final class CreateSyncPage {
    private CreateSyncPage() {}

    public static String urlFromForm(CreateSynchronizationForm form) {
        return "/synchronization/create" + ParamUtils.createParams(
                "workflow", form.getWorkflow(),
                "dataFormat", form.getDataFormat(),
                "resourceType", form.getResourceType(),
                "selectedObject", form.getSelectedObject(),
                "mirrorDbId", form.getMirrorDbId(),
                "mirrorFsId", form.getMirrorFsId()
        );
    }
}
