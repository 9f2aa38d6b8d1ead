/*
 * Helpers shared by the per-engine connection testers: timestamped names for throwaway test
 * objects, message lookup under the wizard's test-connection key prefix, case-insensitive search
 * through exception messages, and access to the Spring environment.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.web.message.WebMessageAccessor;

import java.util.Date;
import java.util.stream.Collectors;

import org.springframework.core.env.Environment;
import org.springframework.validation.BindingResult;

public class DatabaseConnectionTesterUtils {
    private final WebMessageAccessor webMessageAccessor;
    private final Environment environment;

    public DatabaseConnectionTesterUtils(WebMessageAccessor webMessageAccessor, Environment environment) {
        this.webMessageAccessor = webMessageAccessor;
        this.environment = environment;
    }

    public String generateTestingTableName() {
        // The suffix is epoch milliseconds, so two calls in the same millisecond return the same
        // name.
        return "testingTable" + new Date().getTime();
    }

    public String generateTestingViewName() {
        return "testingView" + new Date().getTime();
    }

    public String generateTestingIndexName() {
        return "testingIndex" + new Date().getTime();
    }

    /**
     * Case-insensitive, over the messages of the exception and its causes (a Spring exception no
     * longer repeats its cause's message, and the connection pool wraps the driver's error).
     */
    public boolean exceptionMessageContains(Exception e, String match) {
        if (match != null) {
            match = match.toLowerCase();
        }
        // Both sides are lower-cased, so "TIMEOUT" matches "Connection timeout" anywhere in the
        // chain of causes.
        return com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e).toLowerCase().contains(match);
    }

    public String getMessage(String messageKey, Object... args) {
        // Example: getMessage("ok") looks up "application.wizard.database.testConnection.ok".
        return webMessageAccessor.getMessage("application.wizard.database.testConnection." + messageKey, args);
    }

    public String getRawMessage(String messageKey, Object... args) {
        return webMessageAccessor.getMessage(messageKey, args);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String errorsAsCsv(BindingResult bindingResult) {
        // Only field errors are listed; each is resolved by its code and arguments without the
        // prefix and joined with ", ".
        return bindingResult.getFieldErrors()
                .stream()
                .map(it -> getRawMessage(it.getCode(), it.getArguments()))
                .collect(Collectors.joining(", "));
    }

}
