/*
 * Abstract base for SOAP requests that forwards one of three constructor shapes to
 * AbstractRequest: the object name alone, with object names, or with object names and a reference
 * field type.
 */
package com.lordeTia.ws.requests.soap;

import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.SncObjectNamesEnum;

public abstract class SoapApiRequest extends AbstractRequest {

    public SoapApiRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames) {
        super(requestObjectName, sncObjectNames);
    }

    public SoapApiRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames, SncReferenceFieldType referenceFieldType) {
        super(requestObjectName, sncObjectNames, referenceFieldType);
    }

    public SoapApiRequest(String requestObjectName) {
        super(requestObjectName);
    }
}
