// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.verificator;

import com.lordeTia.licenseManager.api.ServiceNowLicenseData;

/**
 * Licence manager for licences bound to a ServiceNow instance and a server name. Like {@link LicenseManager} it
 * accepts no key, so the given host and server name are never compared with a licence.
 */
public class ServiceNowLicenseManager extends LicenseManager<ServiceNowLicenseData> {

    public ServiceNowLicenseManager(String servicenowHostname, String serverName) {
    }
}
