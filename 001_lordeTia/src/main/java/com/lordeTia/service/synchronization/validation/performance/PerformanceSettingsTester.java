/*
 * Validates a PerformanceInfo; Spring Security admits only callers with the synchronization-manage
 * role.
 */
package com.lordeTia.service.synchronization.validation.performance;

import org.springframework.security.access.prepost.PreAuthorize;

public interface PerformanceSettingsTester {

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void test(PerformanceInfo info);
}
