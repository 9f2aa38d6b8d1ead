/*
 * Lists three constraint kinds: none, primary key or unique index.
 */
package com.lordeTia.service.mirror.db;

public enum ConstraintType {
	NONE,
	PRIMARY_KEY,
	UNIQUE_INDEX
}
