/*
 * Holds the outcome of running an action. A null error means success, and hasError reports whether
 * an error is present.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import com.lordeTia.service.ResolvableMessageContext;

public class ExecuteResult {
	private final ResolvableMessageContext error;

	public ExecuteResult(ResolvableMessageContext error) {
		this.error = error;
	}

	public ExecuteResult() {
		this(null);
	}

	public ResolvableMessageContext getError() {
		return error;
	}

	public boolean hasError() {
		return error != null;
	}
}
