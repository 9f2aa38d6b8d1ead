/*
 * Holds the outcome of a test as three message lists, for success, warnings and errors, made
 * through static factories that fill the chosen lists and leave the others empty. The constructor
 * stores the given lists without copying them, and the getters return those same lists, so callers
 * share them with this object.
 */
package com.lordeTia.web.wizard.datatest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestResult {

	private final List<String> errorMessages;
	private final List<String> warningMessages;
	private final List<String> successMessages;

	public TestResult(List<String> successMessages, List<String> warningMessages, List<String> errorMessages) {
		this.successMessages = successMessages;
		this.warningMessages = warningMessages;
		this.errorMessages = errorMessages;
	}

	/**
	 * The varargs factories wrap the arrays with Arrays.asList, which gives fixed-size lists, and
	 * with no arguments the list is empty. For example, createSuccessTestResult("a", "b") gives
	 * the success list [a, b] and two empty lists.
	 */
	public static TestResult createSuccessTestResult(String... successMessages) {
		return new TestResult(Arrays.asList(successMessages), new ArrayList<String>(), new ArrayList<String>());
	}

	/**
	 * Given a String and a List, Java picks this overload rather than the varargs one.
	 */
	public static TestResult createSuccessTestResult(String successMessage, List<String> warningMessages) {
		ArrayList<String> successMessages = new ArrayList<>();
		successMessages.add(successMessage);
		return new TestResult(successMessages, warningMessages, new ArrayList<String>());
	}

	public static TestResult createWarningTestResult(List<String> warningMessages) {
		return new TestResult(new ArrayList<String>(), warningMessages, new ArrayList<String>());
	}

	public static TestResult createWarningTestResult(String... warningMessages) {
		return new TestResult(new ArrayList<String>(), Arrays.asList(warningMessages), new ArrayList<String>());
	}

	public static TestResult createErrorTestResult(String... errorMessages) {
		return new TestResult(new ArrayList<String>(), new ArrayList<String>(), Arrays.asList(errorMessages));
	}

	public static TestResult createWarningAndErrorTestResult(List<String> warningMessages, List<String> errorMessages) {
		return new TestResult(new ArrayList<String>(), warningMessages, errorMessages);
	}
	
	/**
	 * A call with a single String error picks this overload rather than the varargs one and gives
	 * an immutable one-element list.
	 */
	public static TestResult createWarningAndErrorTestResult(List<String> warningMessages, String errorMessage) {
		return new TestResult(new ArrayList<String>(), warningMessages, Collections.singletonList(errorMessage));
	}

	public static TestResult createWarningAndErrorTestResult(List<String> warningMessages, String... errorMessages) {
		return new TestResult(new ArrayList<String>(), warningMessages, Arrays.asList(errorMessages));
	}

	public List<String> getSuccessMessages() {
		return successMessages;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public List<String> getWarningMessages() {
		return warningMessages;
	}

	@Override
	public String toString() {
		return "TestResult [errorMessages=" + errorMessages + ", warningMessages=" + warningMessages
				+ ", successMessages=" + successMessages + "]";
	}

}
