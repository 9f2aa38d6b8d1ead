/*
 * Requests one attachment by its sys id, which is fixed at construction; the request is always
 * replica-eligible.
 */
package com.lordeTia.ws.requests.rest.attachment;

public class GetAttachmentRestApiRequest extends AttachmentRestApiRequest {

    private final String sysId;

    public GetAttachmentRestApiRequest(String sysId) {
        this.sysId = sysId;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }

    public String getSysId() {
        return sysId;
    }

}
