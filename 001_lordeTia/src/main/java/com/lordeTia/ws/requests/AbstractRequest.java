package com.lordeTia.ws.requests;

import com.google.common.collect.Maps;
import com.lordeTia.ws.SncReferenceFieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.util.CollectionUtils;

/**
 * Abstract base for all requests that are sent to the ServiceNow web service
 * client. All requests should extend from this one specifying the name of the
 * object the request works with. For example, for listing all records in
 * <em>cmdb_change_request</em>, the object name would be
 * <em>cmdb_change_request</em>.
 */
public abstract class AbstractRequest
{
	private static final SncReferenceFieldType DEFAULT_REFERENCE_FIELD_TYPE = SncReferenceFieldType.SYS_IDS;
	/**
	 * A null header map is treated by the private constructor the same as an empty one.
	 */
	private static final Map<String, List<String>> DEFAULT_HEADERS = null;

	/**
	 * Headers that should be passed in the request.
	 */
	private final Map<String, List<String>> headers;

	/**
	 * Object names this request works with.
	 */
	private final SncObjectNamesEnum sncObjectNames;

	/**
	 * Name of the object this request works with, for example <em>cmdb_change_request</em> etc.
	 */
	private final String requestObjectName;

	/**
	 * Specifies whether the reference fields should be returned as sys_ids, full records or
	 * just the display values.
	 */
	private SncReferenceFieldType referenceFieldType;

	/**
	 * Stays OTHER until setRequestType is called.
	 */
	private RequestType requestType = RequestType.OTHER;

	/**
	 * Starts as the shared immutable empty map, so it must not be written to directly; the add
	 * methods swap in a LinkedHashMap on the first entry.
	 */
	private Map<String, String> params = Collections.emptyMap();

	/**
	 * Constructor taking an object name (e.g., ServiceNow table name) and the object names.
	 *
	 * @param requestObjectName the name of the object this request should work with in ServiceNow.
	 */
	public AbstractRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames)
	{
		// Passes null headers, which ends up the same as DEFAULT_HEADERS.
		this(requestObjectName, sncObjectNames, DEFAULT_REFERENCE_FIELD_TYPE, null);
	}

	/**
	 * Constructor taking an object name (e.g., ServiceNow table name).
	 *
	 * @param requestObjectName the name of the object this request should work with in ServiceNow.
	 */
	public AbstractRequest(String requestObjectName)
	{
		this(requestObjectName, null, DEFAULT_REFERENCE_FIELD_TYPE, DEFAULT_HEADERS);
	}

	/**
	 * Constructor taking an object name (e.g., ServiceNow table name) and headers
	 * that should be passed in the request.
	 *
	 * @param requestObjectName the name of the object this request should work with in ServiceNow.
	 */
	public AbstractRequest(String requestObjectName, Map<String, List<String>> headers)
	{
		this(requestObjectName, null, DEFAULT_REFERENCE_FIELD_TYPE, headers);
	}

	/**
	 * Constructor taking an object name (e.g., ServiceNow table name), the object names
	 * and the type in which reference fields should be returned.
	 *
	 * @param requestObjectName the name of the object this request should work with in ServiceNow.
	 */
	public AbstractRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames, SncReferenceFieldType referenceFieldType)
	{
		this(requestObjectName, sncObjectNames, referenceFieldType, DEFAULT_HEADERS);
	}

	private AbstractRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames, SncReferenceFieldType referenceFieldType,
		Map<String, List<String>> headers)
	{
		this.requestObjectName = requestObjectName;
		this.sncObjectNames = sncObjectNames;
		this.referenceFieldType = referenceFieldType;

		// Headers are copied down to each value list, so later changes to the caller's map or
		// lists do not reach this request. A null value list stays null. Null or empty input still
		// gives a fresh mutable map, so addHeader always has somewhere to write.
		if (headers != null && ! headers.isEmpty())
		{
			this.headers = new HashMap<>(headers.size());
			for (Map.Entry<String, List<String>> entry : headers.entrySet())
			{
				this.headers.put(entry.getKey(), (entry.getValue() != null ? new ArrayList<>(entry.getValue()) : null));
			}
		}
		else
		{
			this.headers = new HashMap<>(2);
		}
	}

	/**
	 * Getter for the object operated upon by the request in webservice client.
	 *
	 * @return the target object name in ServiceNow.
	 */
	public String getRequestObjectName()
	{
		return requestObjectName;
	}

	/**
	 * @return the object names this request works with.
	 */
	public SncObjectNamesEnum getSncObjectNames()
	{
		return sncObjectNames;
	}

	/**
	 * Changes the map in place. Only String values are XML 1.1 escaped, for example "a<b" becomes
	 * "a&lt;b". Keys and other values are left alone. The map must support Entry.setValue. A null
	 * or empty map returns at once.
	 */
	protected void escapeMap(Map<String, Object> map)
	{
		if (CollectionUtils.isEmpty(map))
		{
			return;
		}

		for (Map.Entry<String, Object> entry : map.entrySet())
		{
			if (entry.getValue() instanceof String)
			{
				entry.setValue(StringEscapeUtils.escapeXml11((String) entry.getValue()));
			}
		}
	}

	/**
	 * Indicates that an invoked operation is expected to return some data.
	 *
	 * @return true if the request is expected to return data, false otherwise.
	 */
	public boolean expectResponse()
	{
		// Subclasses may override this to return false for operations that return no data.
		return true;
	}

	// Getters & Setters

	public SncReferenceFieldType getReferenceFieldType()
	{
		return referenceFieldType;
	}

	public void setReferenceFieldType(SncReferenceFieldType referenceFieldType)
	{
		this.referenceFieldType = referenceFieldType;
	}

	public RequestType getRequestType()
	{
		return requestType;
	}

	/**
	 * Save the request type, which indicates the intent of the request.
	 */
	public void setRequestType(RequestType requestType)
	{
		this.requestType = requestType;
	}

	/**
	 * Headers that should be passed in the request.
	 */
	public Map<String, List<String>> getHeaders()
	{
		return headers;
	}

	/**
	 * Adds the given headers, overwriting existing values with the same key.
	 */
	public void addHeaders(Map<String, List<String>> headers)
	{
		if (headers == null)
		{
			return;
		}

		// Unlike the constructor, this stores the given lists by reference rather than copying
		// them.
		this.headers.putAll(headers);
	}

	/**
	 * Public adder for a single header. Just a convenience method.
	 */
	public void addHeader(String key, String value)
	{
		// The stored list is an immutable singleton, so values cannot be appended to it later.
		headers.put(key, Collections.singletonList(value));
	}

	/**
	 * All request params needed to construct a request to the web service.
	 */
	public Map<String, String> getParams()
	{
		return params;
	}

	public void addParams(Map<String, String> paramsToAdd)
	{
		if (paramsToAdd == null || paramsToAdd.isEmpty())
		{
			return;
		}

		// The immutable empty map must be replaced before any put. The putAll below then re-puts
		// the same entries, which leaves the contents unchanged.
		if (params.isEmpty())
		{
			// Keeps insertion order
			params = new LinkedHashMap<>(paramsToAdd);
		}

		this.params.putAll(paramsToAdd);
	}

	public void addParam(String name, String value)
	{
		if (params == null || params.isEmpty())
		{
			params = Maps.newLinkedHashMapWithExpectedSize(1);
		}

		// A null value is stored as "", so this method never puts null into params.
		params.put(name, (value == null ? "" : value));
	}

	/**
	 * Whether this request may be sent to the read replica.
	 */
	public abstract boolean isReadReplicaEligible();
}
