/*
 * Pairs the record count with the TestResult shown for the test; RecordsCountTesterImpl leaves
 * count null when no count was obtained, so callers must allow for that.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.web.wizard.datatest.TestResult;

public class RecordsCountResult {

	private Long count;
	private TestResult testResult;

	public RecordsCountResult() {
		super();
	}

	public RecordsCountResult(Long count, TestResult testResult) {
		super();
		this.count = count;
		this.testResult = testResult;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public TestResult getTestResult() {
		return testResult;
	}

	public void setTestResult(TestResult testResult) {
		this.testResult = testResult;
	}

}
