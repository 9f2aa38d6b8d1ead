/*
 * Contract for gathering a system diagnostic report, either whole or as single parts such as OS,
 * heap or license text.
 */
package com.lordeTia.service.logs;

public interface SystemInfoProvider {

    SystemInfo gather(boolean includeMirrorDb, boolean includeJvm);

    SystemInfo gather(Long mirrorDbId, boolean includeJvm);

    String getOperatingSystem();

    String gatherHeapInfo();

    String getLicense();

    String getClusterId();

    String getInstallationName();
}
