/*
 * Ordered collection of test steps keyed by name, whose results are filled in later by name.
 */
package com.lordeTia.web.wizard.datatest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestChecklist {

	/**
	 * Insertion order is kept, and adding a step under an existing name replaces it but keeps its
	 * first position.
	 */
	private final Map<String, TestStep> steps = new LinkedHashMap<>();

	public List<TestStep> getSteps() {
		return new ArrayList<TestStep>(steps.values());
	}

	public void addStep(TestStep step) {
		if (step != null) {
			steps.put(step.getName(), step);
		}
	}

	public void addStep(String name, String message) {
		steps.put(name, new TestStep(name, message, new TestStepResult(TestResultType.UNKNOWN)));
	}

	/**
	 * A name that was never added is ignored without error.
	 */
	public void setResult(String name, TestStepResult result) {
		TestStep step = steps.get(name);
		if (step != null) {
			step.setResult(result);
		}
	}

	@Override
	public String toString() {
		return "TestChecklist [steps=" + steps + "]";
	}

}
