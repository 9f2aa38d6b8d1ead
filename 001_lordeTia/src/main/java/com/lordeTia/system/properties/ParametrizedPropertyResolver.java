package com.lordeTia.system.properties;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public class ParametrizedPropertyResolver {

	//its important order of those two expressions (first more specific ${lordeTia.dataDir:~}
	public static final Set<String> ALLOWED_EXPRESSIONS = new LinkedHashSet<>(Arrays.asList(
			"${lordeTia.dataDir:~}",
			"${lordeTia.dataDir}",
			"${lordeTia.logDir:${java.io.tmpdir}/lordeTia}",
			"${java.io.tmpdir}"
	));

	private static final Set<String> PARAMETRIZED_PROPERTIES = Set.of(
			"config.jdbc.url",
			"mirror.jdbc.url",
			"lordeTia.replication.dryRun.tmpDir",
			"lordeTia.attachment.rootDir",
			"lordeTia.replication.backup.dir",
			"lordeTia.activityLog.dir",
			"lordeTia.builtindb.mirror.jdbc.url",
			"lordeTia.auth.sso.saml.keystore.path",
			"lordeTia.userDataTypeMappingOverrides",
			"lordeTia.logDir",
			"mirror.local.directory"
	);

	private static final Pattern PROPERTY_PLACEHOLDER_PREFIX_REGEX = Pattern.compile(Pattern.quote("${"));
	private static final Pattern SPEL_PLACEHOLDER_PREFIX_REGEX = Pattern.compile(Pattern.quote("#{"));


	/**
	 * Only the listed keys get expression expansion. Every value is escaped afterwards. Example:
	 * "${lordeTia.dataDir}/db" with dataDir "/opt/sm" gives "/opt/sm/db". A null value stays
	 * null.
	 */
	public String resolve(String key, String value, Function<String, String> propertyResolver) {
		if (PARAMETRIZED_PROPERTIES.contains(key) && value != null) {
			for (String expressionToResolve : ALLOWED_EXPRESSIONS) {
				if (value.contains(expressionToResolve)) {
					// An expression that resolves to null is replaced by an empty string.
					value = value.replace(expressionToResolve, resolveExpression(expressionToResolve, propertyResolver));
				}
			}
			return postProcessValue(value);
		}
		else {
			return postProcessValue(value);
		}
	}


	/**
	 * Runs after expansion, so resolved text is escaped too and is never evaluated again later.
	 */
	private String postProcessValue(String value) {
		if (value == null) {
			return null;
		}
		// Disable expressions in property values
		// Disable property placeholders
		value = PROPERTY_PLACEHOLDER_PREFIX_REGEX.matcher(value).replaceAll("\\\\\\${");
		// Disable SpEL expressions of the form `xxx#{...}`
		value = SPEL_PLACEHOLDER_PREFIX_REGEX.matcher(value).replaceAll("##{null}{");
		return value;
	}


	private String resolveExpression(String expression, Function<String, String> propertyResolver) {
		String resolvedExpression = propertyResolver.apply(expression);
		return resolvedExpression != null ? resolvedExpression : "";
	}

}
