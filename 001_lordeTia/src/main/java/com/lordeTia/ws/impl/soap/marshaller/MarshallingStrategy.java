/*
 * Pairs a request/result type check with the marshalling of matching requests.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import javax.xml.transform.Result;

public interface MarshallingStrategy {
    boolean supports(Object requestObject, Result result);
    void marshal(Object requestObject, Result result);
}
