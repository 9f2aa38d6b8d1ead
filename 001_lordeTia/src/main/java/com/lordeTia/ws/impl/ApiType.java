/*
 * Lists the supported API kinds and converts strings to them without regard to case. fromString
 * upper-cases the string and uses valueOf, so a null or unknown name throws, while matches and
 * isRestOrPerformance just return false.
 */
package com.lordeTia.ws.impl;

public enum ApiType {

	REST, SOAP, PERFORMANCE;

	public String getName() {
		return this.name();
	}

	public static ApiType fromString(final String string) {
		String stringToParse = null;

		if (string != null) {
			stringToParse = string.toUpperCase();
		}

		return ApiType.valueOf(stringToParse);
	}

	public boolean matches(final String value) {
		return value != null && value.equalsIgnoreCase(this.name());
	}

	public static boolean isRestOrPerformance(final ApiType apiType) {
		return apiType == REST || apiType == PERFORMANCE;
	}

	public static boolean isRestOrPerformance(final String apiType) {
		return REST.matches(apiType) || PERFORMANCE.matches(apiType);
	}
}
