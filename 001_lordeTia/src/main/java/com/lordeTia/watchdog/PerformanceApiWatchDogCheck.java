/*
 * Blocks synchronizations when the configured ServiceNow API is the Performance API and the active
 * license type is not among those listed for that feature. The sync argument itself is never read.
 */
package com.lordeTia.watchdog;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.license.LordeTiaLicenseException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;

import org.springframework.stereotype.Component;

@Component
public class PerformanceApiWatchDogCheck implements WatchDogCheck {

    private final ServiceNowConfig serviceNowConfig;
    private final LicenseService licenseService;

    public PerformanceApiWatchDogCheck(ServiceNowConfig serviceNowConfig, LicenseService licenseService) {
        this.serviceNowConfig = serviceNowConfig;
        this.licenseService = licenseService;
    }

    @Override
    public void check(SynchronizationEntity sync) throws RuntimeException {
        // Any other API type passes without consulting the license.
        if (serviceNowConfig.getApi() != ApiType.PERFORMANCE) {
            return;
        }
        LicenseType licenseType = licenseService.getActiveLicenseType();
        // The license type must be non-null on this path, since the failure branch calls name() on
        // it.
        if (!Feature.PERFORMANCE_API.getLicenseTypes().contains(licenseType)) {
            // The enum constant name appears lowercased in the message.
            String message = String.format("Your license (%s) does not support Performance API. You need Trial or Cluster license to use Performance API.", licenseType.name().toLowerCase());
            throw new LordeTiaLicenseException(ErrorCode.LICENSE_PERFORMANCE_API_NOT_SUPPORTED, message);
        }
    }

}
