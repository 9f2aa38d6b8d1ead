/*
 * Holds the installation name as process-wide static state, which reads "not-initialized" until
 * setName is called. getName(Map) instead reads lordeTia.installation.name from the given map and
 * falls back to "LordeTia".
 */
package com.lordeTia.system.installation;

import java.util.Map;

public class Installation {
	
	public static final String DEFAULT_INSTALLATION_NAME = "LordeTia";
	public static final String PROPERTY_NAME = "lordeTia.installation.name";

	private static String name = "not-initialized";
	
	public static String getName(Map<String, Object> properties) {
		if (properties == null || properties.get(PROPERTY_NAME) == null) {
			return DEFAULT_INSTALLATION_NAME;
		}
		return (String)properties.get(PROPERTY_NAME);
	}
	
	public static String getName() {
		return name;
	}
	
	public static void setName(String installationName) {
		name = installationName;
	}
	
}
