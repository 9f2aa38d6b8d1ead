/*
 * Declares the entry points that start background processes for bulk creation, import, validation,
 * H2 migration and metadata refresh. Four methods carry PreAuthorize role checks, which Spring
 * Security evaluates on calls through a secured proxy. migrateFromH2 and
 * loadAndStoreDataViewerMetadata declare none.
 */
package com.lordeTia.service.async;

import com.lordeTia.service.export.ImportSettings;
import com.lordeTia.service.synchronization.validation.configuration.ConfigurationInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import org.springframework.security.access.prepost.PreAuthorize;

public interface AsyncProcessService {
    
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void createSynchronizationSettings(BulkCreateForm bulkCreateForm, BulkSynchronizationSettingsForm bulkSynchronizationSettingsForm, SchedulersForm schedulersForm);
    
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATIONS_IMPORT')")
    void importSynchronizations(String input, ImportSettings importSettings);
    
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void validateSynchronization(ConfigurationInfo info);
    
    /**
     * Performance validation requires a different role from configuration validation.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SERVICE_NOW_MANAGE')")
    void validatePerformanceSettings(PerformanceInfo info);
    
    void migrateFromH2(AsyncProcessType.H2MigrationJobDataMap dataMap);
    void loadAndStoreDataViewerMetadata();
}
