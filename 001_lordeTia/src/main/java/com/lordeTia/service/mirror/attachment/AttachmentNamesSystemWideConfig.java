/*
 * Keeps two system-wide switches read from properties: use the sys_id as the attachment folder
 * name, and prefix file names with the sys_id. Each switch is either on for every sync or on for a
 * listed set of sync ids. Spring calls the setters with the property value, and an unset property
 * arrives as the empty default. The query methods return true when the "all" flag is set or the id
 * is in the set.
 */
package com.lordeTia.service.mirror.attachment;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentNamesSystemWideConfig {

    /**
     * The "all" flag and the id set are replaced together, so the set is empty whenever the flag
     * is true.
     */
    private boolean useSysIdAsFolderNameOnAllSyncs = false;
    private ImmutableSet<Long> useSysIdAsFolderNameOnSync = ImmutableSet.of();

    private boolean prefixFileNamesWithSysIdOnAllSyncs = false;
    private ImmutableSet<Long> prefixFileNamesWithSysIdOnSync = ImmutableSet.of();

    public boolean useSysIdAsFolderName(Long syncId) {
        // A null syncId matches only when the setting is ALL.
        return useSysIdAsFolderNameOnAllSyncs || (syncId != null && useSysIdAsFolderNameOnSync.contains(syncId));
    }

    public boolean prefixFileNamesWithSysId(Long syncId) {
        return prefixFileNamesWithSysIdOnAllSyncs || (syncId != null && prefixFileNamesWithSysIdOnSync.contains(syncId));
    }

    @Value("${lordeTia.attachment.sysIdAsFolderName:}")
    public void setSysIdAsFolderName(String value) {
        // "ALL" is matched case-insensitively and clears any earlier id list.
        if ("ALL".equalsIgnoreCase(value)) {
            useSysIdAsFolderNameOnAllSyncs = true;
            useSysIdAsFolderNameOnSync = ImmutableSet.of();
        } else if (value != null) {
            useSysIdAsFolderNameOnAllSyncs = false;
            // Any other value is read as a comma-separated list of sync ids, so "5,7" gives ids 5
            // and 7. A non-numeric entry makes Long.parseLong throw NumberFormatException.
            useSysIdAsFolderNameOnSync =
                    StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(value).stream()
                            .map(Long::parseLong)
                            .collect(ImmutableSet.toImmutableSet());
        } else {
            // A null value turns the switch off and leaves the id set empty.
            useSysIdAsFolderNameOnAllSyncs = false;
            useSysIdAsFolderNameOnSync = ImmutableSet.of();
        }
    }

    @Value("${lordeTia.attachment.prefixFileNamesWithSysId:}")
    public void setPrefixFileNamesWithSysId(String value) {
        if ("ALL".equalsIgnoreCase(value)) {
            prefixFileNamesWithSysIdOnAllSyncs = true;
            prefixFileNamesWithSysIdOnSync = ImmutableSet.of();
        } else if (value != null) {
            prefixFileNamesWithSysIdOnAllSyncs = false;
            prefixFileNamesWithSysIdOnSync =
                    StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(value).stream()
                            .map(Long::parseLong)
                            .collect(ImmutableSet.toImmutableSet());
        } else {
            prefixFileNamesWithSysIdOnAllSyncs = false;
            prefixFileNamesWithSysIdOnSync = ImmutableSet.of();
        }
    }

}
