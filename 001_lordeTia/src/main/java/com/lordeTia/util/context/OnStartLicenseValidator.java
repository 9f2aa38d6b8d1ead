/*
 * Reloads the license once through LicenseService when the Initializer init hook runs at startup.
 * Any exception from reloadLicense propagates out of init.
 */
package com.lordeTia.util.context;

import com.lordeTia.service.license.LicenseService;
import com.lordeTia.system.init.Initializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnStartLicenseValidator implements Initializer {
	
	@Autowired
	private LicenseService licenseService;
	
	@Override
	public void init() {
		licenseService.reloadLicense();
	}
}
