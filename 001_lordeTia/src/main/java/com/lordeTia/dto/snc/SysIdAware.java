package com.lordeTia.dto.snc;

/**
 *  Usually used on beans that have String sysId property.
 */
public interface SysIdAware {

	/**
	 * Lets callers read the sysId of any implementing bean without knowing its type.
	 */
	String getSysId();

}
