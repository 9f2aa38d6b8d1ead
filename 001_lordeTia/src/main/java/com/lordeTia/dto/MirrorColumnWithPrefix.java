/*
 * An immutable pairing of a column name with a prefix; the one-argument constructor uses the name
 * as its own prefix.
 */
package com.lordeTia.dto;

public record MirrorColumnWithPrefix(String columnName, String prefix) {
	public MirrorColumnWithPrefix(String columnName) {
		this(columnName, columnName);
	}
}
