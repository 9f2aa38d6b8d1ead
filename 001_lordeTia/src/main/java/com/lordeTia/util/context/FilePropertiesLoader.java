package com.lordeTia.util.context;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

/**
 * Merges the properties files found under the configured locations into a single map.
 */
@Component
public class FilePropertiesLoader {

	private static final Logger logger = LoggerFactory.getLogger(FilePropertiesLoader.class);
	private static final String QUOTE_BACKSLASHES = "lordeTia.config.quoteBackslashes";

	/**
	 * See {@link FilePropertiesEncryptor}
	 */
	public Map<String, Object> loadPropertiesFromFiles(PropertiesAccessor propertiesAccessor) {

		// Order matters: later puts overwrite earlier keys, so lordeTia properties override
		// profile properties, which override the db file. The db file is always loaded.
		Properties lordeTiaDbProperties = loadLordeTiaDbProperties(propertiesAccessor);
		Properties lordeTiaProfileProperties = loadLordeTiaProfileProperties(propertiesAccessor);
		Properties lordeTiaProperties = loadLordeTiaProperties(propertiesAccessor);

		HashMap<String, Object> allFileProperties = new HashMap<>();
		putAllAndCastKeyAsString(allFileProperties, lordeTiaDbProperties);
		putAllAndCastKeyAsString(allFileProperties, lordeTiaProfileProperties);
		putAllAndCastKeyAsString(allFileProperties, lordeTiaProperties);
		return allFileProperties;
	}

	private void putAllAndCastKeyAsString(Map<String, Object> map, Properties propsToAdd) {

		for (Map.Entry<Object, Object> entry: propsToAdd.entrySet()) {
			// Properties read from a file always have String keys, so this cast holds.
			map.put((String) entry.getKey(), entry.getValue());
		}
	}

	private Properties loadLordeTiaProperties(PropertiesAccessor propertiesAccessor) {
		String configLocation = propertiesAccessor.getProperty("lordeTia.config.db.location");

		if (configLocation == null) {
			return new Properties();
		}

		return loadProperties(configLocation);
	}

	private Properties loadLordeTiaProfileProperties(PropertiesAccessor propertiesAccessor) {

		// The profile file is used only when no db location is set. This is the same rule
		// FilePropertiesEncryptor applies.
		if (propertiesAccessor.getProperty("lordeTia.config.db.location") == null) {
			String configLocation = withSeparator(propertiesAccessor.getProperty("lordeTia.config.location"));
			String activeProfile = propertiesAccessor.getProperty("spring.profiles.active");

			return loadProperties(
					configLocation + "lordeTia_" + activeProfile + ".properties"
			);

		} else {
			return new Properties();
		}
	}

	private Properties loadLordeTiaDbProperties(PropertiesAccessor propertiesAccessor) {
		String configLocation = withSeparator(propertiesAccessor.getProperty("lordeTia.config.location"));
        return loadProperties(configLocation + "lordeTia_db.properties");
	}

	// A folder given without a trailing separator gets one, so the file name does not run into it.
	public static String withSeparator(String location) {
		return location == null || location.endsWith("/") || location.endsWith("\\") || location.endsWith(":") ? location : location + "/";
	}

	private Properties loadProperties(String propertiesLocation) {
		try {
			EncodedResource encodedResource = new EncodedResource(new DefaultResourceLoader().getResource(propertiesLocation), StandardCharsets.UTF_8);
			Properties properties = PropertiesLoaderUtils.loadProperties(tweakEncodedResource(encodedResource));
			postProcess(properties);
			return properties;
		} catch (IOException e) {
			// A missing or unreadable file stops loading with LordeTiaException.
			logger.error("Couldn't find {}.", propertiesLocation);
			throw new LordeTiaException("Couldn't find " + propertiesLocation, e);
		}
	}

	/**
	 * Tweak {@link EncodedResource} by quoting backslashes in the JDBC username and URL
	 * properties so they are not interpreted as escape sequences.
	 * <p>
	 * Setting the system property {@link #QUOTE_BACKSLASHES} to {@code false} turns this off.
	 *
	 * @param encodedResource	the original encoded resource loaded by default method
	 * @return					new encoded resource with quoted backslashes, or the original one if turned off
	 *
	 * @throws IOException		if an error occurs when reading from the source
	 */
	private EncodedResource tweakEncodedResource(EncodedResource encodedResource) throws IOException {

		// Quoting stays on unless the property equals "false", compared case-insensitively. An
		// absent property or any other value keeps it on.
		String property = System.getProperty(QUOTE_BACKSLASHES);

		if (Boolean.FALSE.toString().equalsIgnoreCase(property)) {
			return encodedResource;
		}

		List<String> escapedPropertyNames = List.of(
				"config\\.jdbc\\.username",
				"config\\.jdbc\\.url"
		);

		try (InputStream is = encodedResource.getInputStream()) {
			List<String> propsAsString = IOUtils.readLines(is, StandardCharsets.UTF_8);

			for (String escapedPropertyName: escapedPropertyNames) {
				Pattern p = Pattern.compile("(.*" + escapedPropertyName + "[^=]*=)(.*\\.*)");

				// Quote backslashes in all properties matching the configured pattern
				for (int i = 0; i < propsAsString.size(); i++) {
					Matcher m = p.matcher(propsAsString.get(i));

					// group2 takes the rest of the line, so each line is rewritten at most once.
					while (m.find()) {
						String group1 = m.group(1);
						String group2 = m.group(2);
						String replacement = group2.replace("\\", "\\\\");
						propsAsString.set(i, group1 + replacement);
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			propsAsString.forEach(line -> sb.append(line).append("\n"));

			// The original stream has been consumed, so the rewritten lines are returned as a new
			// in-memory resource joined with '\n'.
			return new EncodedResource(new ByteArrayResource(sb.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

		}
	}

	/**
	 * Properties.load keeps trailing whitespace in values, so these values are trimmed before use.
	 * Missing properties are left absent.
	 */
	private void postProcess(Properties properties) {
		// properties to trim
		List<String> propertyNames = List.of(
				"config.db.type",
				"config.jdbc.encryption"
		);

		// trim string properties
		propertyNames.forEach(
				propName -> {
					String value = properties.getProperty(propName);

					if (value != null) {
						properties.setProperty(propName, value.trim());
					}
				}
		);
	}
}
