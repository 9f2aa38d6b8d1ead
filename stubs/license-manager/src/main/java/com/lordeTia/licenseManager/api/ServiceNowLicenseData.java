// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.api;

/**
 * Licence data bound to one ServiceNow instance and one server name.
 */
public interface ServiceNowLicenseData extends LicenseData {

    String getServicenowHostname();

    String getServerName();
}
