/*
 * Decides per table whether each sys_id deleted as non-matching is logged. The property is parsed
 * again on every check, so the decision is never cached.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.util.context.PropertyValueSplitter;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads lordeTia.debug.deleteNonMatching. An absent value or "false" in any case disables
 * logging. Exactly "true" enables it for every table. Any other value is a CSV list of table
 * names, for example "incident, task" enables only those two.
 */
@Component
public class NonMatchingDetailedLogging {

    /**
     * Shared result for an absent or "false" value; it matches no table.
     */
    public static final LoggingEnabled DISABLED = new LoggingEnabled(false, Optional.empty());
    /**
     * An absent table set means every non-null table name matches.
     */
    public static final LoggingEnabled ENABLED_FOR_ALL = new LoggingEnabled(true, Optional.empty());

    @Value("${lordeTia.debug.deleteNonMatching:false}")
    private String deleteNonMatching;

    public boolean enabledFor(String tableName) {
        return loggingEnabled().enabledFor(tableName);
    }

    private LoggingEnabled loggingEnabled() {
        if(deleteNonMatching != null && !"false".equalsIgnoreCase(deleteNonMatching)) {
            if("true".equals(deleteNonMatching)) {
                return ENABLED_FOR_ALL;
            } else {

                final List<String> tables = PropertyValueSplitter.splitCsvValueAsList(deleteNonMatching);
                // Null and blank entries are dropped. If all entries are blank, the set is present
                // but empty, so no table matches, unlike ENABLED_FOR_ALL.
                final ImmutableSet<String> tablesSet = tables.stream().filter(it -> it != null && !it.isBlank()).collect(ImmutableSet.toImmutableSet());
                return new LoggingEnabled(true, Optional.of(tablesSet));
            }

        } else {
            return DISABLED;
        }
    }

    public static record LoggingEnabled(boolean enabled, Optional<ImmutableSet<String>> tablesEnabled) {
        public boolean enabledFor(String tableName) {
            // A null table name is never enabled, even in the enabled-for-all case.
            if(!enabled || tableName == null) {
                return false;
            } else if(tablesEnabled.isEmpty()) {
                return true;
            } else {
                return tablesEnabled.get().contains(tableName);
            }
        }
    }
}
