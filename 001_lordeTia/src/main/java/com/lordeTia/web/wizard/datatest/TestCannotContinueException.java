/*
 * Unchecked signal thrown once a step has failed, telling the caller to skip the remaining test
 * steps.
 */
package com.lordeTia.web.wizard.datatest;

public class TestCannotContinueException extends RuntimeException {

	public TestCannotContinueException() {
		super();
	}

	public TestCannotContinueException(String message, Throwable cause) {
		super(message, cause);
	}

	public TestCannotContinueException(String message) {
		super(message);
	}

	public TestCannotContinueException(Throwable cause) {
		super(cause);
	}

}
