/*
 * Requests several attachments at once, keeping the id list and passing it on as one comma-joined
 * parameter.
 */
package com.lordeTia.ws.requests.rest.attachment;

import java.util.List;

public class GetAttachmentBatchRequest extends AttachmentRestApiRequest {

    private final List<String> sysIds;

    public GetAttachmentBatchRequest(List<String> sysIds) {
        // For [a1, b2] the parameter is a1,b2. A null list makes String.join throw
        // NullPointerException.
        this.addParam("sm_attachment_sys_ids", String.join(",", sysIds));
        this.sysIds = sysIds;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }

    public List<String> getSysIds() {
        return sysIds;
    }

}
