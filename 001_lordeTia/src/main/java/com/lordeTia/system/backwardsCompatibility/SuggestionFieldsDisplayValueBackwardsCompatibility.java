/*
 * On installations that are being upgraded, sets the property
 * "serviceNow.dataTypes.suggestionFieldsHaveDisplayValue" to true. This keeps the display value
 * columns of Suggestion fields. Clean installs, judged by whether the setup wizard has finished,
 * are left alone. The write runs inside a transaction after properties are loaded.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class SuggestionFieldsDisplayValueBackwardsCompatibility implements BackwardsCompatibility {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final ConfigService configService;

	public SuggestionFieldsDisplayValueBackwardsCompatibility(ConfigService configService) {
		this.configService = configService;
	}

	@Override
	@Transactional
	public void ensure() {
		// An unfinished wizard means a clean installation, so the property is neither created nor
		// changed.
		if (!ConfigUtils.wizardFinished(configService)) {
			logger.info("Not running {} because this is a clean installation.", getClass().getSimpleName());
			return;
		}

		logger.info("Setting '{}' to true so that Suggestion fields keep their display value columns.",
				"serviceNow.dataTypes.suggestionFieldsHaveDisplayValue");

		// The value is stored as the string "true", creating the property or overwriting whatever
		// value it held.
		configService.createOrUpdateProperty("serviceNow.dataTypes.suggestionFieldsHaveDisplayValue",
				Boolean.TRUE.toString());
	}

	@Override
	public String getIsFinishedPropertyKey() {
		return "lordeTia.backwardCompatibility.suggestionFieldsDisplayValue.finished";
	}

	@Override
	public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
		return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
	}
}
