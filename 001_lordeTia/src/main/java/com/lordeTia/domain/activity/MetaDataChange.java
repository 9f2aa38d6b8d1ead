/*
 * Three levels of metadata change: none, updatable, or non-updatable.
 */
package com.lordeTia.domain.activity;

public enum MetaDataChange {
	NONE,
	UPDATABLE,
	NON_UPDATABLE_CHANGE
}
