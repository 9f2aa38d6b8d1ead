/*
 * Performs one call to an absolute URL for a request and returns its result.
 */
package com.lordeTia.ws.impl;

import com.lordeTia.ws.requests.AbstractRequest;

@FunctionalInterface
public interface ApiCaller<T, U> {

	T callAndGetResponse(String absoluteURL, AbstractRequest request);
}
