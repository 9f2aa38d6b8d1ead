package com.lordeTia.web.synchronization.activity;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;

/**
 * When presenting messages to the user we would rather have a "human readable" variant instead.
 */
public interface DynamicValueHumanResolver {

	/**
	 * The keys must equal the exact tokens DynamicValue builds. ImmutableMap.of rejects duplicate
	 * keys.
	 */
	ImmutableMap<String, String> humanReadable = ImmutableMap.of(
			DynamicValue.objectName(), "YourTable",
			DynamicValue.dbTableDotColumnNames(Collections.emptyList()), "incident.short_description"
	);

}
