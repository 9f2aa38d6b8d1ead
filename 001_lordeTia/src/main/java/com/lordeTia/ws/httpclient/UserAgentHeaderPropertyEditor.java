package com.lordeTia.ws.httpclient;

import java.beans.PropertyEditorSupport;

/**
 * This lets Spring turn a configured string into a UserAgentHeader.
 */
public class UserAgentHeaderPropertyEditor extends PropertyEditorSupport {
	/**
	 * Get the property value as text.
	 *
	 * @return the property value as a String.
	 */
	@Override
	public String getAsText() {
		// With no value set, this returns null instead of failing on the cast.
		if (getValue() == null) return null;
		UserAgentHeader userAgentHeader = (UserAgentHeader) getValue();
		return userAgentHeader.getValue();
	}

	/**
	 * Set the property value by parsing a given String.
	 *
	 * @param text the String to use as a new value.
	 */
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		setValue(new UserAgentHeader(text));
	}
}
