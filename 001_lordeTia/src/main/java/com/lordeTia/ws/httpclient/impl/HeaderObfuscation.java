/*
 * Masks credential-bearing header values before they are logged. Authorization and
 * Proxy-Authorization values are fully replaced, while Cookie and Set-Cookie values keep their
 * shape but have their session ids partly hidden; header names match regardless of case.
 */
package com.lordeTia.ws.httpclient.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class HeaderObfuscation {

	/**
	 * The names are lower-cased once here, so the lookup with a lower-cased header name below is
	 * case-insensitive.
	 */
	private final Set<String> obfuscatedHeaders = Set.of("Authorization", "Proxy-Authorization")
			.stream().map(String::toLowerCase).collect(Collectors.toSet());

	public String obfuscateIfNecessary(String headerName, String value) {
		String result = value;
		if (obfuscatedHeaders.contains(headerName.toLowerCase())) {
			// A null or empty value is returned unchanged, so the absence of credentials stays
			// visible.
			result = value == null || value.isEmpty() ? value : "*****";
		} else if ("cookie".equalsIgnoreCase(headerName) || "set-cookie".equalsIgnoreCase(headerName)) {
			result = obfuscateCookieValue(value);
		}
		return result;
	}

	private String obfuscateCookieValue(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		// Only "; "-separated segments containing one of the two session cookie names are
		// rewritten; other cookies and attributes pass through unchanged.
		return Arrays.stream(value.split("; ")).map(it -> {
			if (!(it.contains("JSESSIONID") || it.contains("glide_session_store"))) return it;
			// The limit of 2 keeps any "=" inside the cookie value as part of the value.
			String[] chunks = it.split("=", 2);
			return chunks[0] + "=" + obfuscateSessionId(chunks[1]);
		}).collect(Collectors.joining("; "));
	}

	private String obfuscateSessionId(String value) {
		// Example: a 20-character id keeps its first 4 and last 4 characters with 12 asterisks
		// between them; ids of 8 characters or fewer become five asterisks.
		if (value.length() <= 8) return "*****";
		int numAsterisks = value.length() - 8;
		return value.substring(0,4) + "*".repeat(numAsterisks) + value.substring(value.length() - 4);
	}
}
