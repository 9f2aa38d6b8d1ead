/*
 * A step's result type plus an optional message, which stays null when the one-argument
 * constructor or a factory without a message is used. isTested is false only for UNKNOWN, so
 * WARNING and ERROR both count as tested. The static factories cover each type, and getUnknown is
 * the placeholder the SMTP checklist starts with.
 */
package com.lordeTia.web.wizard.datatest;

public class TestStepResult {

	private final TestResultType type;
	/**
	 * Set only through the constructor, although it is not final.
	 */
	private String message;

	public TestStepResult(TestResultType type) {
		this.type = type;
	}

	public TestStepResult(TestResultType type, String message) {
		this.type = type;
		this.message = message;
	}

	public TestResultType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public boolean isTested() {
		return TestResultType.UNKNOWN != type;
	}

	@Override
	public String toString() {
		return "TestResult2 [type=" + type + ", message=" + message + "]";
	}

	public static TestStepResult getError(String message) {
		return new TestStepResult(TestResultType.ERROR, message);
	}

	public static TestStepResult getWarning(String message) {
		return new TestStepResult(TestResultType.WARNING, message);
	}

	public static TestStepResult getUnknown() {
		return new TestStepResult(TestResultType.UNKNOWN);
	}

	public static TestStepResult getUnknown(String message) {
		return new TestStepResult(TestResultType.UNKNOWN, message);
	}

	public static TestStepResult getSuccess() {
		return new TestStepResult(TestResultType.SUCCESS);
	}

	public static TestStepResult getSuccess(String message) {
		return new TestStepResult(TestResultType.SUCCESS, message);
	}

}
