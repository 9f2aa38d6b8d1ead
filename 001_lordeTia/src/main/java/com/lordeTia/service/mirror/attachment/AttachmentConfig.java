/*
 * Holds the sys_ids for which attachment debugging is on, set from a comma-separated property
 * whose default is empty; an empty set turns debugging off.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.util.StringUtilsExtension;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentConfig {

    private Set<String> attachmentSysIdsToDebug = Set.of();

    @Value("${lordeTia.debug.attachments:}")
    public void setDebugAttachments(String value) {
        this.attachmentSysIdsToDebug = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(value);
    }

    public boolean isDebugEnabledForAttachmentWithSysId(String sysId) {
        // The initial Set.of() throws on contains(null), so null is ruled out first.
        return sysId != null
                && !attachmentSysIdsToDebug.isEmpty()
                && attachmentSysIdsToDebug.contains(sysId);
    }

    public boolean isDebugEnabled() {
        return !attachmentSysIdsToDebug.isEmpty();
    }

    public Set<String> getAttachmentSysIdsToDebug() {
        return attachmentSysIdsToDebug;
    }

}
