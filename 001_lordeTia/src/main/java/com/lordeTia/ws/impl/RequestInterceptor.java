package com.lordeTia.ws.impl;

import com.lordeTia.ws.requests.AbstractRequest;

/**
 * A hook that allows modifying a request prior to calling the underlying request-consumer with it.
 */
public interface RequestInterceptor {

	/**
	 * @param request the original request
	 * @return a request to be consumed/sent (note this can be a different instance of object other than the one
	 * 			passed as {@code request} parameter)
	 */
	AbstractRequest preProcess(final AbstractRequest request);

}
