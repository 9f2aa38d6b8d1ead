/*
 * Describes the SOAP variant of the ServiceNow API: it reports no built-in aggregate or attachment
 * support and names itself "SOAP".
 */
package com.lordeTia.ws;

public class SoapServiceNowApi implements ServiceNowApi
{
	public static final String NAME = "SOAP";

	@Override
	public boolean hasBuiltInAggregate()
	{
		return false;
	}

	@Override
	public boolean hasBuiltInAttachmentApi()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
