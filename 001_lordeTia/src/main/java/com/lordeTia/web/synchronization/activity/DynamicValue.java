/*
 * Builds "dv:"-prefixed placeholder strings that stand in for concrete values and are later turned
 * into real text by DynamicValueResolverImpl, which recognises each code by its prefix. Each
 * method only formats a string, and nothing is looked up until resolution. Codes that carry an
 * argument put it after a colon so the resolver can parse it back. The human-readable map keys its
 * samples by the exact strings that objectName() and dbTableDotColumnNames(empty list) return.
 */
package com.lordeTia.web.synchronization.activity;

import com.lordeTia.service.mirror.archivePlugin.DataArchivingSupport;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Let's provide shortcuts for commonly used patterns.
 */
public class DynamicValue {

	private static final String PREFIX = "dv:";
	private static final String FORMAT_PREFIX = PREFIX + "%s";
	/**
	 * Produces "dv:<code>:<value>"; for example, baseUrl("/x") gives "dv:baseUrl:/x".
	 */
	private static final String FORMAT_PREFIX_WITH_VALUE = PREFIX + "%s:%s";

	public static String baseUrl() {
		return String.format(FORMAT_PREFIX, "baseUrl");
	}

	public static String baseUrl(String relativeUrl) {
		return String.format(FORMAT_PREFIX_WITH_VALUE, "baseUrl", relativeUrl);
	}

	public static String dateTime(Date date) {
		// A null date leaves nothing after "dv:d:", so the resolver cannot parse it as a number
		// and shows "-"; duration(null) behaves the same way.
		return String.format(FORMAT_PREFIX_WITH_VALUE, "d", date != null ? date.getTime() : "");
	}

	public static String duration(Long durationInMillis) {
		return String.format(FORMAT_PREFIX_WITH_VALUE, "dur", durationInMillis != null ? durationInMillis : "");
	}

	public static String consistencyCheckBoundaries(long lower, long upper) {
		// Embeds both bounds: (3, 7) gives "dv:cc:bd:3:7", which resolves to "3-7", and equal
		// bounds (5, 5) resolve to just "5".
		return String.format(FORMAT_PREFIX, "cc:bd:" + lower + ":" + upper);
	}

	public static String objectName() {
		return String.format(FORMAT_PREFIX_WITH_VALUE, "s", "on");
	}

	public static String logInsertedCount() {
		return String.format(FORMAT_PREFIX, "ic");
	}

	public static String logUpdatedCount() {
		return String.format(FORMAT_PREFIX, "uc");
	}

	public static String logDeletedCount() {
		return String.format(FORMAT_PREFIX, "dc");
	}

	public static String logProgressPercentage() {
		return String.format(FORMAT_PREFIX, "pp");
	}

	public static String logSyncStartedAt(){
		return String.format(FORMAT_PREFIX, "sa");
	}

	public static String urlOfDryRunResult() {
		return String.format(FORMAT_PREFIX, "udrr");
	}

	public static String urlOfDownloadLogs() {
		return String.format(FORMAT_PREFIX, "udl");
	}


	public static String urlOfGeneralSettings() {
		return String.format(FORMAT_PREFIX, "ugs");
	}

	public static String urlOfEditMappings() {
		return String.format(FORMAT_PREFIX, "uem");
	}

	public static String urlOfEditSettings() {
		return String.format(FORMAT_PREFIX, "ues");
	}

	public static String urlOfDatabaseSettings() {
		// "dv:ud" is also a prefix of "dv:udrr" and "dv:udl", which is why the resolver tests
		// those two codes before this one.
		return String.format(FORMAT_PREFIX, "ud");
	}

	public static String urlOfServiceNowSettings() {
		return String.format(FORMAT_PREFIX, "usn");
	}

	public static String urlOfLicenseSettings() {
		return String.format(FORMAT_PREFIX, "ul");
	}

	public static String urlOfAdvancedSettings() {
		return String.format(FORMAT_PREFIX, "uas");
	}

	public static String urlOfSettingsNotificationSmtpSetting() {
		return String.format(FORMAT_PREFIX, "uam");
	}


	public static String currentWorkerThreadCount() {
		return String.format(FORMAT_PREFIX, "swc");
	}

	public static String auditDeleteStrategyArchivingPluginSupportEnabled(DataArchivingSupport.ArchiveSettings archiveSettings) {
		// Embeds the enum constant's name so the resolver can recover it with valueOf.
		return String.format(FORMAT_PREFIX_WITH_VALUE, "ap", archiveSettings.name());
	}

	public static String docsIncreaseMemory() {
		return String.format(FORMAT_PREFIX_WITH_VALUE, "docs", "increaseMemory");
	}

	public static String docsEncryptedAttachments() {
		return String.format(FORMAT_PREFIX_WITH_VALUE, "docs", "ea");
	}

	public static String logFileExcerptSettings(){
		return String.format(FORMAT_PREFIX, "ls");
	}
	public static String logFileExcerptColumns(){
		return String.format(FORMAT_PREFIX, "lc");
	}

	public static String logFileExcerptStats(){
		return String.format(FORMAT_PREFIX, "lt");
	}

	public static String dbTableDotColumnNames(List<String> columnNames) {
		// Lowercases the names and joins them with commas and no spaces, so ["Number","State"]
		// gives "dv:tdc:number,state"; the resolver later puts the table name in front of each.
		return String.format(FORMAT_PREFIX_WITH_VALUE, "tdc", columnNames.stream().map(String::toLowerCase).collect(Collectors.joining(",")));
	}
}
