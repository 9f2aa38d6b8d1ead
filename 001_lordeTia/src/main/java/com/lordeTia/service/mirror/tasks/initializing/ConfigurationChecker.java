/*
 * Validates a synchronization's configuration and collects every problem instead of stopping at
 * the first. check feeds conditions into a private Checker, which records a ConfigurationIssue for
 * each failed expectation. It then wraps a copy of that list in a CheckResult, which counts as
 * successful when the list is empty. Only archive-workflow syncs are checked, so all other syncs
 * pass.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationChecker {

    /**
     * Values the archive workflow accepts. Any other value for these options is reported as an
     * issue.
     */
    private static final class ArchiveAllowedValues {
        private static final Set<AutoSchemaUpdate> AUTO_SCHEMA_UPDATE = ImmutableSet.of(AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION, AutoSchemaUpdate.DISABLED);
        private static final Set<Rotation> ROTATION = Set.of(Rotation.NOT_AVAILABLE, Rotation.IGNORE, Rotation.TO_SINGLE_TABLE);
    }

    public CheckResult check(final SynchronizationEntity sync) {
        Checker checker = new Checker();
        if (sync.isArchiveWorkflow()) {
            checker.expect(sync.getDeleteType() == DeleteType.NONE, "Delete Strategy", () -> String.format("Archiving workflow does not allow '%s' delete strategy.", humanReadableEnum(sync.getDeleteType())));
            checker.expect(ArchiveAllowedValues.AUTO_SCHEMA_UPDATE.contains(sync.getAutoSchemaUpdate()), "Auto Schema Update", () -> String.format("Archiving workflow does not allow Auto Schema Update = '%s'.", humanReadableEnum(sync.getAutoSchemaUpdate())));
            // A null rotation is accepted. Unlike the other two messages, this one prints the raw
            // enum value rather than the readable form.
            checker.expect(sync.getRotation() == null || ArchiveAllowedValues.ROTATION.contains(sync.getRotation()), "Rotation", () -> String.format("Archiving workflow does not allow Rotation = '%s'.", sync.getRotation()));
        }

        // List.copyOf gives an unmodifiable list that is detached from the checker's own list.
        return new CheckResult(
                List.copyOf(checker.issues)
        );
    }

    private static class Checker {
        private final List<ConfigurationIssue> issues = new ArrayList<>(0);

        /**
         * The description is a supplier, so the message is only formatted when the condition
         * fails.
         */
        private void expect(final boolean condition, final String optionName, final Supplier<String> issueDescription) {
            if (!condition) {
                issues.add(new ConfigurationIssue(optionName, issueDescription.get()));
            }
        }
    }

    public record CheckResult(List<ConfigurationIssue> issues) {

        @Override
        public String toString() {
            if (issues.isEmpty()) {
                return "No issues found.";
            }
            return "Configuration issues: " + issues.stream().map(ConfigurationIssue::toString).collect(Collectors.joining(", "));
        }

        public boolean successful() {
            return issues.isEmpty();
        }
    }

    /**
     * Replaces underscores with spaces and lowercases the name before capitalizing, so
     * ENABLED_WITHOUT_TRUNCATION becomes "enabled without truncation" before that step. A null
     * value prints as "-".
     */
    private String humanReadableEnum(final Enum<?> someEnum) {
        if (someEnum == null) {
            return "-";
        }
        return StringUtilsExtension.capitalize(someEnum.name().replaceAll("_", " ").toLowerCase());
    }

    public record ConfigurationIssue(String optionName, String description) {

        @Override
        public String toString() {
            return optionName + ": " + description;
        }
    }
}
