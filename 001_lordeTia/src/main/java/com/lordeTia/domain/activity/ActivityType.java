/*
 * Kinds of activity, stored in the activity log view's type attribute.
 */
package com.lordeTia.domain.activity;

public enum ActivityType {
	SYNCHRONIZATION,
	CLEANUP,
	META_DATA_NON_UPDATABLE_CHANGE
}
