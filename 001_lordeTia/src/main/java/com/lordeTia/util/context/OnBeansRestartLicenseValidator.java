/*
 * Reloads the license through LicenseService whenever a BeansRestartFinishedEvent is published in
 * the Spring context, after logging the event's simple class name.
 */
package com.lordeTia.util.context;

import com.lordeTia.restart.BeansRestartFinishedEvent;
import com.lordeTia.service.license.LicenseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class OnBeansRestartLicenseValidator implements ApplicationListener<BeansRestartFinishedEvent> {
	
	private static final Logger logger = LoggerFactory.getLogger(OnBeansRestartLicenseValidator.class);

	private LicenseService licenseService;
	
	@Override
	public void onApplicationEvent(BeansRestartFinishedEvent event) {
		logger.info("Validating a license because {} event was received.", event.getClass().getSimpleName());
		// This is the same call OnStartLicenseValidator makes at startup, so the license is also
		// refreshed after a beans restart.
		licenseService.reloadLicense();
	}
	
	@Autowired
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
}
