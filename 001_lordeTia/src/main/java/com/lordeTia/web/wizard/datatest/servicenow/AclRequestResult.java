package com.lordeTia.web.wizard.datatest.servicenow;

import com.lordeTia.web.wizard.datatest.TestMessageAccessor;
import com.lordeTia.web.wizard.datatest.TestResultType;
import com.lordeTia.web.wizard.datatest.TestStepResult;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Result of {@link AclRequest} test.
 */
public class AclRequestResult {
    private final List<String> errorTableNames;
    private final List<String> emptyTableNames;

    /**
     * Instantiates new AclRequestResult with information about unhandled errors during the test and
     * names of the tables that could not be tested because they are empty.
     *
     * @param errorTableNames Names of tables that could not be tested because of some error that was not handled.
     * @param emptyTableNames Names of tables that could not be tested because the table is empty.
     */
    public AclRequestResult(List<String> errorTableNames, List<String> emptyTableNames) {
        // Null lists become empty lists. Both lists are copied into unmodifiable lists, so later
        // changes by the caller do not reach the result, and List.copyOf rejects null names.
        this.errorTableNames = errorTableNames != null ? List.copyOf(errorTableNames) : List.of();
        this.emptyTableNames = emptyTableNames != null ? List.copyOf(emptyTableNames) : List.of();
    }

    /**
     * Any error table makes the result an ERROR, even alongside empty tables. Empty tables alone
     * give only a WARNING. Singular message keys cover exactly one table; plural keys join the
     * names with ", ".
     */
    public TestStepResult toTestStepResult(TestMessageAccessor messages) {
        if(errorTableNames.isEmpty() && emptyTableNames.isEmpty()) {
            return new TestStepResult(TestResultType.SUCCESS);
        } else if(errorTableNames.size() == 1 && emptyTableNames.isEmpty()) {
            return new TestStepResult(TestResultType.ERROR, messages.get("couldNotRetrieveDataFromTable", errorTableNames.getFirst()));
        } else if(emptyTableNames.size() == 1 && errorTableNames.isEmpty()) {
            return new TestStepResult(TestResultType.WARNING, messages.get("couldNotTestEmptyTable", emptyTableNames.getFirst()));
        } else if(errorTableNames.size() > 1 && emptyTableNames.isEmpty()) {
            return new TestStepResult(TestResultType.ERROR, messages.get("couldNotRetrieveDataFromTables", StringUtils.join(errorTableNames, ", ")));
        } else if(emptyTableNames.size() > 1 && errorTableNames.isEmpty()) {
            return new TestStepResult(TestResultType.WARNING, messages.get("couldNotTestEmptyTables", StringUtils.join(emptyTableNames, ", ")));
        } else {
            return new TestStepResult(TestResultType.ERROR,
                    messages.get("couldNotRetrieveDataFromTablesAndTestEmptyTables", StringUtils.join(errorTableNames, ", "), StringUtils.join(emptyTableNames, ", ")));
        }
    }
}
