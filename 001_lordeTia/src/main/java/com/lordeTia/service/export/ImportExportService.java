/*
 * Declares the synchronization import and export operations, with Spring Security checking a role
 * before each call. Exporting and streaming the file need the export permission, while checking
 * and running an import need the import permission.
 */
package com.lordeTia.service.export;

import com.lordeTia.service.async.AsyncProcessSummary;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

public interface ImportExportService
{
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATIONS_EXPORT')")
    String exportSynchronizations(boolean isV2Api);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATIONS_EXPORT')")
    String exportSynchronizations(List<Long> syncIds, boolean isV2Api);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATIONS_IMPORT')")
    boolean canImport(String content);

    /**
     * This overload adds asyncReportingFlag; both overloads return the AsyncProcessSummary of the
     * import.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATIONS_IMPORT')")
    AsyncProcessSummary importSynchronizations(String content, ImportSettings settings, boolean asyncReportingFlag);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATIONS_IMPORT')")
    AsyncProcessSummary importSynchronizations(String content, ImportSettings settings);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATIONS_EXPORT')")
    void streamExportFile(String export, HttpServletResponse response);
}
