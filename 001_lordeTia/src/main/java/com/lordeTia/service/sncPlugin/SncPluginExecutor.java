/*
 * Declares the entry points that store plugin events for one or many entity ids and then start an
 * upload. Spring Security checks the caller's roles on each of them before the call goes through.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.domain.sncPlugin.SncPluginTopic;

import java.util.Collection;

import org.springframework.security.access.prepost.PreAuthorize;

public interface SncPluginExecutor {

    /**
     * The caller needs one of the four synchronization execute roles or the synchronization manage
     * role.
     */
    @PreAuthorize(
            "hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', '"
                    + "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', '"
                    + "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM"
                    + "') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void execute(SncPluginTopic sncPluginTopic, Long id);

    /**
     * Accepts the same roles as the single-id form, plus the service-now manage role, which only
     * this bulk form allows.
     */
    @PreAuthorize(
            "hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', '"
                    + "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', '"
                    + "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM"
                    + "') or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE') or hasRole('ROLE_PERMISSION_SERVICE_NOW_MANAGE"
                    + "')")
    void execute(SncPluginTopic sncPluginTopic, Collection<Long> ids);
}
