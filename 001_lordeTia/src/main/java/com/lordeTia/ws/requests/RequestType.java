package com.lordeTia.ws.requests;

/**
 * Type of request, indicating its intent.
 */
public enum RequestType
{
	GET_KEYS,
	GET_RECORDS,
	/**
	 * The value every AbstractRequest starts with.
	 */
	OTHER
}
