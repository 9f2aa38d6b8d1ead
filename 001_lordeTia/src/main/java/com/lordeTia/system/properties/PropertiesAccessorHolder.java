/*
 * Mutable holder for a PropertiesAccessor; getPropertiesAccessor returns null until
 * setPropertiesAccessor has been called.
 */
package com.lordeTia.system.properties;

public class PropertiesAccessorHolder {

	private PropertiesAccessor propertiesAccessor;

	public PropertiesAccessor getPropertiesAccessor() {
		return propertiesAccessor;
	}

	public void setPropertiesAccessor(PropertiesAccessor propertiesAccessor) {
		this.propertiesAccessor = propertiesAccessor;
	}
}
