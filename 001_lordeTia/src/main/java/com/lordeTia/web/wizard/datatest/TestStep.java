/*
 * A named test step with a display message and a result that TestChecklist replaces as the test
 * runs.
 */
package com.lordeTia.web.wizard.datatest;

public class TestStep {

	private final String name;
	private final String message;
	/**
	 * Replaced through TestChecklist.setResult as each step finishes.
	 */
	private TestStepResult result;

	public TestStep(String name, String message, TestStepResult result) {
		this.name = name;
		this.message = message;
		this.result = result;
	}

	public String getName() {
		return name;
	}

	/**
	 * A step with no result or an UNKNOWN result has not been tested.
	 */
	public boolean isTested() {
		return result != null && result.isTested();
	}

	public TestStepResult getResult() {
		return result;
	}

	public void setResult(TestStepResult result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "TestStep [name=" + name + ", message=" + message + ", result=" + result + "]";
	}

}
