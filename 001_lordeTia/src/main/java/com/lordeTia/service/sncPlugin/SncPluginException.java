/*
 * Unchecked exception that carries a message and its underlying cause.
 */
package com.lordeTia.service.sncPlugin;

public class SncPluginException extends RuntimeException {
	public SncPluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
