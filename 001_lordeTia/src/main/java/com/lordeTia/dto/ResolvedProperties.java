/*
 * Pairs a string property map with a list of keys of encrypted properties.
 */
package com.lordeTia.dto;

import java.util.List;
import java.util.Map;

public record ResolvedProperties(Map<String, String> properties, List<String> keysOfEncryptedProperties) {

}
