/*
 * Runs a TestCallback, turns any exception into a step result through
 * TestStepResultExceptionHandler and records the result under the step name. On ERROR it throws
 * TestCannotContinueException so the caller stops, while WARNING and SUCCESS let the caller go on.
 */
package com.lordeTia.web.wizard.datatest;

public class TestCallbackRunner {

	private final TestStepResultExceptionHandler testStepResultExceptionHandler;

	public TestCallbackRunner(TestStepResultExceptionHandler testStepResultExceptionHandler) {
		this.testStepResultExceptionHandler = testStepResultExceptionHandler;
	}

	public void doTest(TestCallback callback) {
		doTest(callback, false);
	}

	/**
	 * When the flag is true, unauthorized or forbidden responses count as success; the
	 * one-argument overload passes false.
	 */
	public void doTest(TestCallback callback, boolean unauthorizedExceptionIsSuccess) {
		TestStepResult result;
		try {
			result = callback.run();
		} catch (Exception e) {
			ServiceNowConnectionInfo connectionInfo = ((ServiceNowConnectionInfo) callback.getContext().get("connectionInfo"));
			result = testStepResultExceptionHandler.handle(e, callback.getStepName(), connectionInfo, unauthorizedExceptionIsSuccess);
		}
		callback.getChecklist().setResult(callback.getStepName(), result);
		if (TestResultType.ERROR == result.getType()) {
			throw new TestCannotContinueException();
		}
	}
}
