/*
 * Builds absolute or relative endpoint URLs for one request type, chosen by API type and expected
 * response class.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.requests.AbstractRequest;

public interface SncUrl<REQ extends AbstractRequest> {
    String createAbsolute(REQ senRequest, ApiType apiType, Class<?> classType);

    String createRelative(REQ senRequest, ApiType apiType, Class<?> classType);
}
