/*
 * Abstract base for attachment requests; it fixes the object name for every subclass and defaults
 * to replica-eligible.
 */
package com.lordeTia.ws.requests.rest.attachment;

import com.lordeTia.ws.requests.rest.RestApiRequest;

public abstract class AttachmentRestApiRequest extends RestApiRequest {

    public AttachmentRestApiRequest() {
        super("");
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }

}
