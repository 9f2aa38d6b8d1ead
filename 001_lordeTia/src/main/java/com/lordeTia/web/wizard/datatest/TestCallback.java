/*
 * Wraps one test step as a deferred action, together with the checklist it reports to, the step's
 * name and a context map shared between steps. TestCallbackRunner calls run() and stores the
 * returned result under the step name. If run() throws, the runner reads the connection info from
 * the context to explain the failure. Instances come either directly from a Supplier or through
 * Builder.withRunAction, and both give an anonymous subclass that just returns what the supplier
 * gives.
 */
package com.lordeTia.web.wizard.datatest;

import java.util.Map;
import java.util.function.Supplier;

public abstract class TestCallback {

    /**
     * TestCallbackRunner reads its "connectionInfo" entry and casts it to
     * ServiceNowConnectionInfo, so that entry must hold one when run() can throw.
     */
    private final Map<String, Object> context;
    private final TestChecklist checklist;
    private final String stepName;

    public TestCallback(TestChecklist checklist, String stepName, Map<String, Object> context) {
        this.context = context;
        this.checklist = checklist;
        this.stepName = stepName;
    }

    public abstract TestStepResult run();

    public Map<String, Object> getContext() {
        return context;
    }

    public TestChecklist getChecklist() {
        return checklist;
    }

    public String getStepName() {
        return stepName;
    }

    public static TestCallback create(TestChecklist checklist, String stepName, Map<String, Object> context,
                                      Supplier<TestStepResult> callback) {
        return new TestCallback(checklist, stepName, context) {
            @Override
            public TestStepResult run() {
                return callback.get();
            }
        };
    }

    public static Builder create(TestChecklist checklist, String stepName, Map<String, Object> context) {
        return new Builder(checklist, stepName, context);
    }

    public static class Builder {

        private final TestChecklist checklist;
        private final String stepName;
        private final Map<String, Object> context;

        public Builder(TestChecklist checklist, String stepName, Map<String, Object> context) {
            this.checklist = checklist;
            this.stepName = stepName;
            this.context = context;
        }

        public TestCallback withRunAction(Supplier<TestStepResult> supplier) {
            return new TestCallback(this.checklist, this.stepName, this.context) {
                @Override
                public TestStepResult run() {
                    return supplier.get();
                }
            };
        }
    }
}
