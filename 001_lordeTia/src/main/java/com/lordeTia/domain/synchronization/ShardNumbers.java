/*
 * Validates shard numbers as exactly four ASCII digits.
 */
package com.lordeTia.domain.synchronization;

import java.util.regex.Pattern;

public final class ShardNumbers {
	
	private static final Pattern SHARD_NUMBER_PATTERN = Pattern.compile("\\d{4}");
	
	private ShardNumbers() {
		// static only
	}
	
	/**
	 * Whole-string match, so "0042" passes while "42", "00042" and null fail.
	 */
	public static boolean isValid(String shardNumber) {
		return shardNumber != null && SHARD_NUMBER_PATTERN.matcher(shardNumber).matches();
	}

}
