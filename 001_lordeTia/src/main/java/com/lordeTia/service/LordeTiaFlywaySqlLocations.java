/*
 * FactoryBean that yields a singleton one-element array with the SQL folder path. A "/" is
 * inserted unless the location already ends with a slash or backslash, so the default "classpath:"
 * with type h2 gives "classpath:/sql/h2".
 */
package com.lordeTia.service;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Value;

public class LordeTiaFlywaySqlLocations implements FactoryBean<String[]> {

	@Value("${lordeTia.config.location:classpath:}")
	private String configLocation;

	@Value("${config.db.type}")
	private String configDbType;

	public String[] getObject() throws Exception {
		String separator = (configLocation.endsWith("/") || configLocation.endsWith("\\")) ? "" : "/"; // add "/" to ensure path is separated properly.
		return new String[] {configLocation + separator + "sql/" + configDbType};
	}

	public Class<?> getObjectType() {
		return String[].class;
	}

	public boolean isSingleton() {
		return true;
	}

}
