/*
 * Spring component that stops a synchronization when the detected column changes would need the
 * mirror table dropped while the configuration forbids truncation. In that case it throws
 * TruncationProhibitedException with guidance for the user.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import org.springframework.stereotype.Component;

@Component
public class TruncationPrevention
{
    private final static String EXCEPTION_MESSAGE =
            "Auto Schema Update found changes which require to drop the mirror table. "
                    + "Auto Schema Update is Enabled (no truncation). "
                    + "Because of that the table cannot be dropped and the synchronization cannot continue. "
                    + "Possible solutions: "
                    + "1. Disable Auto Schema Update and run the synchronization again. "
                    + "2. Run Clean and Synchronize. You can optionally synchronize to a temporary table "
                    + "so that your data is available during the long running synchronization.";

    public void prevent(
            final AutoSchemaUpdateConfig autoSchemaUpdateConfig,
            final Changes changes) {
        // If truncation is allowed, the method returns before looking at the changes, so nothing
        // is thrown whatever they contain.
        if (autoSchemaUpdateConfig.isTruncationAllowed()) {
            return;
        }

        if (!changes.getColumnChangesPerTable().isUpdatableWithoutDropping()) {
            throw new TruncationProhibitedException(EXCEPTION_MESSAGE);
        }
    }
}
