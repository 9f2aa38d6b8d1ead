/*
 * Defines the six user-runnable synchronization actions, each with a flag saying whether an upsert
 * query is supported and the roles that permit it. getSyncActions and getArchiveActions split the
 * constants into two disjoint lists, and every constant is in exactly one of them. getKey builds a
 * message key from the constant name.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import java.util.Arrays;
import java.util.List;

import static java.util.Collections.singletonList;

/**
 * Represents an action which can be run by the user.
 */
public enum Action {
	/**
	 * Either of the two listed roles is enough, because callers check the list with an any-role
	 * rule.
	 */
	INCREMENTAL_SYNC(Const.UPSERT_QUERY_SUPPORTED,
			Arrays.asList("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL", "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM")),
	CLEAN_AND_SYNC(Const.UPSERT_QUERY_NOT_SUPPORTED,
			singletonList("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC")),
	DIFF_SYNC(Const.UPSERT_QUERY_NOT_SUPPORTED, singletonList("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF")),
	/**
	 * Uses the same role as INCREMENTAL_SYNC, so a user who may run incremental syncs may also
	 * archive.
	 */
	ARCHIVE(Const.UPSERT_QUERY_SUPPORTED, singletonList("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL")),
	CLEAN_AND_ARCHIVE(Const.UPSERT_QUERY_NOT_SUPPORTED, singletonList("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC")),
	DISPLAY_VALUE_SYNC(Const.UPSERT_QUERY_SUPPORTED, singletonList("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM"));

	private static final String KEY_PREFIX = "application.synchronization.runExceptionally.action.";
	private final boolean upsertQuerySupported;
	private final List<String> permissions;

	/**
	 * Returns a new fixed-size list on each call. The order of this list is the order in which
	 * actions are offered.
	 */
	public static List<Action> getSyncActions() {
		return Arrays.asList(INCREMENTAL_SYNC, CLEAN_AND_SYNC, DIFF_SYNC, DISPLAY_VALUE_SYNC);
	}

	public static List<Action> getArchiveActions() {
		return Arrays.asList(ARCHIVE, CLEAN_AND_ARCHIVE);
	}

	Action(boolean upsertQuerySupported, List<String> permissions) {
		this.upsertQuerySupported = upsertQuerySupported;
		this.permissions = permissions;
	}

	public String getName() {
		return name();
	}

	/**
	 * For example, ARCHIVE yields "application.synchronization.runExceptionally.action.ARCHIVE".
	 */
	public String getKey() {
		return KEY_PREFIX + getName();
	}

	public boolean isUpsertQuerySupported() {
		return upsertQuerySupported;
	}

	/**
	 * Returns the stored list itself, which cannot be modified. The user needs only one of these
	 * roles, not all of them.
	 */
	public List<String> getAnyPermissions() {
		return permissions;
	}

	/**
	 * The holder class lets the constant list above use named flags, even though that list comes
	 * before the enum's own static fields.
	 */
	private static class Const {
		private static final boolean UPSERT_QUERY_SUPPORTED = true;
		private static final boolean UPSERT_QUERY_NOT_SUPPORTED = false;
	}
}
