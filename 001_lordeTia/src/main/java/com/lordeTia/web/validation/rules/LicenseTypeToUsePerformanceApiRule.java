/*
 * Validation rule that blocks choosing the performance API when the current license type lacks the
 * PERFORMANCE_API feature. getLicenseType reads the license key entered in the wizard while the
 * wizard is unfinished, and the active license otherwise. Both services are injected by setter.
 * The same lookup supplies the capitalized license type name as an extra message argument.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.MessageArgument;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.wizard.WizardSession;
import com.lordeTia.ws.impl.ApiType;

import java.util.List;

/**
 * Check if we use performance api and the license type allows to use it.
 * @see Feature
 */
public class LicenseTypeToUsePerformanceApiRule extends AbstractSimpleRule {
	private LicenseService licenseService;

	private ConfigService configService;

	@Override
	protected boolean doValidate(Object toValidate) {
		// Null, or any API type other than PERFORMANCE, passes without a license lookup.
		if (toValidate == null || ApiType.fromString(toValidate.toString()) != ApiType.PERFORMANCE) {
			return true;
		}
		LicenseType licenseType = getLicenseType(licenseService, configService);

		// An unknown license type also passes, as when no license form has been filled in yet.
		return licenseType == null || Feature.PERFORMANCE_API.getLicenseTypes().contains(licenseType);
	}

	@Override
	protected List<MessageArgument> getMessageArgs(ValidationContext ctx) {
		final List<MessageArgument> args = super.getMessageArgs(ctx);
		LicenseType licenseType = getLicenseType(licenseService, configService);
		// A null license type gives an empty string argument.
		args.add(new MessageArgument(args.size(), licenseType != null
				? StringUtilsExtension.capitalize(licenseType.toString().toLowerCase())
				: ""));
		return args;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}

	public static LicenseType getLicenseType(LicenseService licenseService, ConfigService configService) {
		LicenseType licenseType;
		if (!ConfigUtils.wizardFinished(configService)) {
			// Without a wizard data store, or without a license form in it, the result is null.
			licenseType = (LicenseType) WizardSession.getWizardDataStore()
					.map(it -> {
						if (it.getLicenseForm() == null) {
							return null;
						}
						return licenseService.getLicenseType(it.getLicenseForm().getLicenseKey());
					})
					.orElse(null);
		} else {
			licenseType = licenseService.getActiveLicenseType();
		}
		return licenseType;
	}
}
