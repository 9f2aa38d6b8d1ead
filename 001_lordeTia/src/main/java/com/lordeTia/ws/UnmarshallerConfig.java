package com.lordeTia.ws;

import java.util.TimeZone;

/**
 * Supplies settings for the unmarshaller; only the user time zone is defined.
 */
public interface UnmarshallerConfig
{
	/**
	 * Gets timezone to be used in unmarshaller.
	 *
	 * @return user timezone
	 */
	TimeZone userTimeZone();
}
