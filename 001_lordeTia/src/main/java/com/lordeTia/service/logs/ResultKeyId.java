/*
 * Gives each log result message a fixed numeric id and a translation key. Each constant stores its
 * id and key, and idToKeyMap and keyToIdMap build lookup maps in either direction from all
 * constants. The main method loads activity_en.properties from the classpath and reduces its
 * activity and step translation keys to bare message keys. For each key that no constant holds
 * yet, it prints a ready-to-paste constant declaration with a fresh id. firstAvailableId and
 * nextHighestAvailableId offer two ways to pick an id for a new constant: the lowest gap, or one
 * above the maximum.
 */
package com.lordeTia.service.logs;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.core.io.ClassPathResource;

/**
 * Every different message which is created on a Log's results is identified by a unique numeric value.
 * Additionally, that numeric ID is associated with a key from the translation file, so that the message can be translated
 * to human language.
 */
public enum ResultKeyId {

    /**
     * Ids do not follow declaration order and leave gaps: 7 to 19 and 157 are unused, and 151 to
     * 163 appear among lower ids. Only the id value is stored and looked up, so a constant's
     * position in this list has no effect on it.
     */
    SUCCESS_DEFAULT(1, "success.default"),
    RUNNING_DEFAULT(2, "running.default"),

    NOT_RUN_DEFAULT(3, "notRun.default"),
    FAILURE_DEFAULT(4, "failure.default"),
    NONE_DEFAULT(5, "none.default"),

    WARNING_DEFAULT(6, "warning.default"),

    SUCCESS_COUNT_DISABLED(20, "success.countDisabled"),
    RUNNING_WITH_DETAILS_TRUNCATE(21, "running.withDetailsTRUNCATE"),
    WARNING_DEFAULT_ATTACHMENTS(22, "warning.defaultAttachments"),
    /**
     * Id 151 sits next to 22 by topic. It does not continue the sequence that follows it.
     */
    WARNING_DEFAULT_ATTACHMENTS_ENCRYPTION(151, "warning.defaultAttachmentsEncryption"),
    SUCCESS_CLEAN_BECAUSE_NO_PREVIOUS_SUCCESS_OR_WARNING_LOG(23, "success.CLEAN_BECAUSE_NO_PREVIOUS_SUCCESS_OR_WARNING_LOG"),
    SUCCESS_DOWNLOADED_DIFF_SYNC(24, "success.downloadedDiffSync"),
    RUNNING_PROGRESS_DIFF_SYNC(25, "running.progressDiffSync"),
    RUNNING_WITH_DETAILS_DIFF(26, "running.withDetailsDIFF"),
    SUCCESS_CHANGES_FOUND_AND_NOT_REFLECTED(27, "success.changesFoundAndNotReflected"),
    SUCCESS_DELETED_DIFF_SYNC(28, "success.deletedDiffSync"),
    WARNING_DEFAULT_BACKUPS(29, "warning.defaultBackups"),
    WARNING_LIMIT_EXCEEDED(30, "warning.limitExceeded"),

    RUNNING_COPY(31, "running.copy"),

    WARNING_DEFAULT_BACKUP_ATTACHMENTS(32, "warning.defaultBackupAttachments"),
    WARNING_DEFAULT_BACKUP_ATTACHMENTS_ENCRYPTION(152, "warning.defaultBackupAttachmentsEncryption"),
    RUNNING_DEFAULT_BACKUP_ATTACHMENTS(33, "running.defaultBackupAttachments"),
    NONE_DEFAULT_ATTACHMENTS_DIFF_SYNC(34, "none.defaultAttachmentsDiffSync"),
    SUCCESS_CLEAN_BECAUSE_META_DATA_CHANGE_LAST_SYNC_FAILED(35, "success.CLEAN_BECAUSE_META_DATA_CHANGE_LAST_SYNC_FAILED"),

    SUCCESS_NO_AGGREGATE_PLUGIN(36, "success.noAggregatePlugin"),

    WARNING_DEFAULT_DIFF_SYNC(37, "warning.defaultDiffSync"),

    SUCCESS_DEFAULT_DIFF_SYNC_DRY_RUN(38, "success.defaultDiffSyncDryRun"),

    SUCCESS_DEFAULT_ATTACHMENTS_DIFF_SYNC_DRY_RUN(39, "success.defaultAttachmentsDiffSyncDryRun"),
    WARNING_DEFAULT_ATTACHMENTS_DIFF_SYNC_DRY_RUN(40, "warning.defaultAttachmentsDiffSyncDryRun"),
    FAILURE_DEFAULT_ATTACHMENTS(41, "failure.defaultAttachments"),

    SUCCESS_LOADED_FROM_CACHE(42, "success.loadedFromCache"),

    RUNNING_PROGRESS_ATTACHMENTS_DIFF_SYNC(43, "running.progressAttachmentsDiffSync"),

    FAILURE_DEFAULT_ATTACHMENTS_DIFF_SYNC_DRY_RUN(44, "failure.defaultAttachmentsDiffSyncDryRun"),
    WARNING_SERVICE_NOW_HAS_MORE_RECORDS_THAN_SNOW_MIRROR_CLEAN_SYNC(45, "warning.serviceNowHasMoreRecordsThanLordeTiaCleanSync"),
    SUCCESS_DELETED_FAST_DIFF(46, "success.deletedFAST_DIFF"),
    RUNNING_PROGRESS(47, "running.progress"),
    SUCCESS_DEFAULT_ATTACHMENTS(48, "success.defaultAttachments"),
    SUCCESS_TABLE_INTACT(49, "success.tableIntact"),

    FAILURE_DEFAULT_ATTACHMENTS_DIFF_SYNC(50, "failure.defaultAttachmentsDiffSync"),

    NONE_NOT_RUNNING_BECAUSE_IT_IS_DISABLED(51, "none.notRunningBecauseItIsDisabled"),

    SUCCESS_RESUMED(52, "success.RESUMED"),
    SUCCESS_NO_CHANGES_COLUMNS(53, "success.noChangesColumns"),
    SUCCESS_CLEAN_BECAUSE_META_DATA_CHANGE(54, "success.CLEAN_BECAUSE_META_DATA_CHANGE"),
    NONE_DEFAULT_BACKUPS(55, "none.defaultBackups"),

    SUCCESS_COUNTED(56, "success.counted"),

    SUCCESS_DELETED_TRUNCATE(57, "success.deletedTRUNCATE"),
    RUNNING_PROGRESS_ATTACHMENTS_DIFF_SYNC_DRY_RUN(58, "running.progressAttachmentsDiffSyncDryRun"),
    RUNNING_PROGRESS_ATTACHMENTS(59, "running.progressAttachments"),
    SUCCESS_CLEAN_BECAUSE_TABLE_DELETED_DURING_THE_LAST_SYNC(60, "success.CLEAN_BECAUSE_TABLE_DELETED_DURING_THE_LAST_SYNC"),
    SUCCESS_CLEAN_BECAUSE_NO_FULL_BACKUP_FOUND(61, "success.CLEAN_BECAUSE_NO_FULL_BACKUP_FOUND"),
    RUNNING_WITH_DETAILS_NONE(62, "running.withDetailsNONE"),
    SUCCESS_COUNTS_NOT_AVAILABLE(63, "success.countsNotAvailable"),
    SUCCESS_TRUNCATE_DELETE_STRATEGY(64, "success.truncateDeleteStrategy"),

    FAILURE_COPY(65, "failure.copy"),
    SUCCESS_DID_NOT_RUN_BECAUSE_CLEAN_SYNC(66, "success.didNotRunBecauseCleanSync"),
    SUCCESS_DID_NOT_RUN_BECAUSE_DV(161, "success.didNotRunBecauseDV"),

    NONE_NOT_RUNNING_BECAUSE_IT_IS_DISABLED_ON_THIS_SYNC(67, "none.notRunningBecauseItIsDisabledOnThisSync"),

    SUCCESS_ASU_AND_NOTIFICATIONS_DISABLED(68, "success.asuAndNotificationsDisabled"),
    SUCCESS_DELETED_DIFF(69, "success.deletedDIFF"),

    WARNING_NOTIFICATION_FAILED(70, "warning.notificationFailed"),
    RUNNING_DEFAULT_ATTACHMENTS_DIFF_SYNC(71, "running.defaultAttachmentsDiffSync"),
    SUCCESS_DEFAULT_BACKUPS(72, "success.defaultBackups"),
    RUNNING_PROGRESS_DIFF_SYNC_DRY_RUN(73, "running.progressDiffSyncDryRun"),
    SUCCESS_DOWNLOADED_ATTACHMENTS(74, "success.downloadedAttachments"),
    SUCCESS_DIFF_SYNC(75, "success.diffSync"),
    NONE_COPY(76, "none.copy"),
    SUCCESS_DIFF_SYNC_UNKNOWN_NUMBER_OF_RECORDS(77, "success.diffSyncUnknownNumberOfRecords"),
    FAILURE_DEFAULT_BACKUPS(78, "failure.defaultBackups"),
    SUCCESS_NO_CHANGES(79, "success.noChanges"),
    RUNNING_DEFAULT_BACKUPS(80, "running.defaultBackups"),
    RUNNING_PROGRESS_BACKUPS(81, "running.progressBackups"),
    RUNNING_PROGRESS_BACKUP_ATTACHMENTS(82, "running.progressBackupAttachments"),
    SUCCESS_CLEAN(83, "success.CLEAN"),
    SUCCESS_DOWNLOADED_ATTACHMENTS_DIFF_SYNC_DRY_RUN(84, "success.downloadedAttachmentsDiffSyncDryRun"),
    SUCCESS_BACKUP(85, "success.backup"),

    SUCCESS_NO_CHANGES_INDEXES_AND_COLUMNS(86, "success.noChangesIndexesAndColumns"),
    FAILURE_DEFAULT_DIFF_SYNC(87, "failure.defaultDiffSync"),
    WARNING_SNOW_MIRROR_HAS_MORE_RECORDS_THAN_SERVICE_NOW(88, "warning.lordeTiaHasMoreRecordsThanServiceNow"),
    RUNNING_DEFAULT_DIFF_SYNC(89, "running.defaultDiffSync"),
    FAILURE_DEFAULT_BACKUP_ATTACHMENTS(90, "failure.defaultBackupAttachments"),
    SUCCESS_DELETED_AUDIT(91, "success.deletedAUDIT"),
    SUCCESS_DEFAULT_ATTACHMENTS_DIFF_SYNC(92, "success.defaultAttachmentsDiffSync"),
    FAILURE_LIMIT_EXCEEDED(93, "failure.limitExceeded"),
    SUCCESS_STARTED_CLEAN_SYNC(94, "success.startedCleanSync"),
    NONE_DEFAULT_ATTACHMENTS_DIFF_SYNC_DRY_RUN(95, "none.defaultAttachmentsDiffSyncDryRun"),
    RUNNING_COPY_WITH_COUNT(96, "running.copyWithCount"),
    RUNNING_WITH_DETAILS_FAST_DIFF(97, "running.withDetailsFAST_DIFF"),
    RUNNING_WITH_DETAILS_AUDIT(98, "running.withDetailsAUDIT"),

    SUCCESS_CREATED(99, "success.created"),

    RUNNING_DEFAULT_DIFF_SYNC_DRY_RUN(100, "running.defaultDiffSyncDryRun"),

    SUCCESS_TABLE_UPDATED_AND_TMP_CREATED(101, "success.tableUpdatedAndTmpCreated"),

    SUCCESS_SYNC_FAILED(102, "success.syncFailed"),

    SUCCESS_SYNC_SKIPPED_STEPS(156, "success.stepsSkippedWarning"),

    SUCCESS_DEFAULT_BACKUP_ATTACHMENTS(103, "success.defaultBackupAttachments"),
    WARNING_SERVICE_NOW_HAS_MORE_RECORDS_THAN_SNOW_MIRROR(104, "warning.serviceNowHasMoreRecordsThanLordeTia"),
    WARNING_DEFAULT_ATTACHMENTS_DIFF_SYNC(105, "warning.defaultAttachmentsDiffSync"),

    WARNING_DEFAULT_ATTACHMENTS_DIFF_SYNC_ENCRYPTION(153, "warning.defaultAttachmentsDiffSyncEncryption"),

    NONE_NOT_RUNNING_BECAUSE_DRY_RUN_DIFF_SYNC(106, "none.notRunningBecauseDryRunDiffSync"),

    SUCCESS_DEFAULT_DIFF_SYNC(107, "success.defaultDiffSync"),
    SUCCESS_FILE_PERSISTED(108, "success.filePersisted"),
    NONE_DEFAULT_DIFF_SYNC(109, "none.defaultDiffSync"),
    SUCCESS_COPY(110, "success.copy"),
    RUNNING_COPY_COUNT_TARGET(111, "running.copyCountTarget"),
    NONE_NOT_RUNNING_BECAUSE_BACKUPS_ARE_NOT_SUPPORTED(112, "none.notRunningBecauseBackupsAreNotSupported"),
    NONE_NOT_RUNNING_BECAUSE_DV_SYNCS_NOT_SUPPORTED(158, "none.notRunningBecauseDVSyncsAreNotSupported"),
    SUCCESS_START_FROM_DISPLAY_VALUES(159, "success.DISPLAY_VALUE_SYNC"),
    SUCCESS_STARTED_FROM_DISPLAY_VALUES(160, "success.startedDisplayValuesSync"),
    SUCCESS_START_CONSISTENCY_CHECK(162, "success.CONSISTENCY_CHECK_SYNC"),
    SUCCESS_STARTED_CONSISTENCY_CHECK(163, "success.startedConsistencyCheckSync"),
    FAILURE_DEFAULT_DIFF_SYNC_DRY_RUN(113, "failure.defaultDiffSyncDryRun"),
    SUCCESS_STARTED_SYNC_FROM(114, "success.startedSyncFrom"),
    RUNNING_COPY_DELETE_TARGET(115, "running.copyDeleteTarget"),

    SUCCESS_NUMBERS_MATCH(116, "success.numbersMatch"),
    SUCCESS_TABLE_CREATED_INCLUDING_TMP_TABLE(117, "success.tableCreatedIncludingTmpTable"),

    NONE_NOT_RUNNING_BECAUSE_IT_IS_NOT_AVAILABLE_IN_LITE(118, "none.notRunningBecauseItIsNotAvailableInLite"),

    SUCCESS_LOADED_FROM_SERVICE_NOW(119, "success.loadedFromServiceNow"),
    SUCCESS_NO_LIMIT(120, "success.noLimit"),
    SUCCESS_TABLE_CREATED(121, "success.tableCreated"),

    /**
     * The key "success.DIFF_SYNC" and "success.diffSync" (id 75) are separate entries, because
     * string keys in the maps are compared case-sensitively.
     */
    SUCCESS_DIFF_SYNC_UPPERCASE(122, "success.DIFF_SYNC"),
    SUCCESS_ALREADY_EXISTS(123, "success.alreadyExists"),
    SUCCESS_TABLE_DOES_NOT_EXIST(124, "success.tableDoesNotExist"),
    SUCCESS_STARTED_RESUME(125, "success.startedResume"),
    SUCCESS_CHANGES_FOUND_AND_REFLECTED(126, "success.changesFoundAndReflected"),
    SUCCESS_BOUNDARIES_NOT_AVAILABLE(127, "success.boundariesNotAvailable"),
    WARNING_DEFAULT_DIFF_SYNC_DRY_RUN(128, "warning.defaultDiffSyncDryRun"),
    SUCCESS_OK_WITH_DATE_TIME_OF_NEXT_SYNC(129, "success.okWithDateTimeOfNextSync"),
    RUNNING_DEFAULT_ATTACHMENTS_DIFF_SYNC_DRY_RUN(130, "running.defaultAttachmentsDiffSyncDryRun"),

    SUCCESS_DOWNLOADED(131, "success.downloaded"),

    SUCCESS_SYNC_FROM(132, "success.SYNC_FROM"),

    NONE_DEFAULT_BACKUP_ATTACHMENTS(133, "none.defaultBackupAttachments"),

    SUCCESS_TABLE_INTACT_AND_CREATED_TMP_TABLE(134, "success.tableIntactAndCreatedTmpTable"),

    SUCCESS_DELETED_NONE(135, "success.deletedNONE"),

    NONE_NOT_RUNNING_BECAUSE_FULL_LOAD_VIEW_ARE_NOT_SUPPORTED(136, "none.notRunningBecauseFullLoadViewAreNotSupported"),
    NONE_DEFAULT_DIFF_SYNC_DRY_RUN(137, "none.defaultDiffSyncDryRun"),

    SUCCESS_ATTACHMENTS_DIRECTORY_DOES_NOT_EXIST(138, "success.attachmentsDirectoryDoesNotExist"),
    SUCCESS_CLOUD_STORAGE_CLEANED_UP(139, "success.cloudStorageCleanedUp"),

    SUCCESS_TABLE_UPDATED(140, "success.tableUpdated"),

    NOT_RUN_COPY(141, "notRun.copy"),

    RUNNING_DEFAULT_ATTACHMENTS(142, "running.defaultAttachments"),

    SUCCESS_DOWNLOADED_BACKUP_ATTACHMENTS(143, "success.downloadedBackupAttachments"),

    SUCCESS_DOWNLOADED_ATTACHMENTS_DIFF_SYNC(144, "success.downloadedAttachmentsDiffSync"),

    NONE_NOT_RUNNING_BECAUSE_COUNT_DISABLED(145, "none.notRunningBecauseCountDisabled"),

    WARNING_NUMBERS_DO_NOT_MATCH(146, "warning.numbersDoNotMatch"),

    SUCCESS_ATTACHMENTS(147, "success.attachments"),

    NONE_DEFAULT_ATTACHMENTS(148, "none.defaultAttachments"),

    NONE_NOT_RUNNING_BECAUSE_TARGET_DOES_NOT_SUPPORT_COUNTING(149, "none.notRunningBecauseTargetDoesNotSupportCount"),

    NONE_NOT_RUNNING_BECAUSE_ARCHIVE_WORKFLOW_NOT_SUPPORTED(150, "none.notRunningBecauseArchiveWorkflowNotSupported"),

    WARNING_INIT_VARCHAR_WITH_USE_UNICODE_ENABLED(154, "warning.varcharWithUseUnicodeEnabled"),
    /**
     * This semicolon ends the constant list. The fields and methods follow.
     */
    WARNING_INIT_NVARCHAR_WITH_USE_UNICODE_DISABLED(155, "warning.nvarcharWithUseUnicodeDisabled");

    /**
     * Numeric identifier of the message. It is the key of idToKeyMap and the value of keyToIdMap.
     */
    private final int id;
    /**
     * Translation key in the form "<status>.<name>". Its case is kept exactly, as in
     * "success.CLEAN" or "success.RESUMED".
     */
    private final String key;

    ResultKeyId(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Builds a new HashMap on every call, so the caller may change it freely. values() runs in
     * declaration order, so if two constants shared an id, the key of the later one would remain.
     */
    public static Map<Integer, String> idToKeyMap() {
        final Map<Integer, String> map = new HashMap<>();
        for (ResultKeyId value: values()) {
            map.put(value.id, value.key);
        }
        return map;
    }

    /**
     * Inverse of idToKeyMap, also built new on every call. If two constants shared a key, the id
     * of the later one would remain.
     */
    public static Map<String, Integer> keyToIdMap() {
        final Map<String, Integer> map = new HashMap<>();
        for (ResultKeyId value: values()) {
            map.put(value.key, value.id);
        }
        return map;
    }

    /**
     * Developer utility with no effect on the enum at runtime. Its only output is lines on
     * standard out.
     */
    public static void main(String[] args) throws Exception {
        // prints enum constants for translation keys which are not yet part of this enum
        final Set<String> keysFromPropertiesFile = loadAllKeysFromPropertiesFile();
        // existingIds is a TreeSet because getId adds to it as it hands out new ids. existingKeys
        // is used only for membership checks.
        final Map<Integer, String> existingIdToKeyMap = ResultKeyId.idToKeyMap();
        final Set<Integer> existingIds = new TreeSet<>(existingIdToKeyMap.keySet());
        final Set<String> existingKeys = new HashSet<>(existingIdToKeyMap.values());
        final Set<String> enums = new HashSet<>();

        // The first new id is one above the highest id in use. With 163 as the current maximum,
        // numbering starts at 164, the same value nextHighestAvailableId returns.
        int id = new TreeSet<>(ResultKeyId.idToKeyMap().keySet()).last() + 1;
        for (String key: keysFromPropertiesFile) {
            // A key already held by a constant is skipped and uses up no id.
            if (existingKeys.contains(key)) {
                // this key exists already in enum
            }
            else {
                // getId adds the chosen id to existingIds. The next call then finds it taken and
                // moves one higher, so missing keys get 164, 165, 166 and so on.
                id = getId(existingIds, id);
                // The name is built by putting an underscore between a lowercase and an uppercase
                // letter, turning dots into underscores, and upper-casing the result. For example,
                // "success.fooBar" becomes "success.foo_Bar", then "success_foo_Bar", then the
                // line SUCCESS_FOO_BAR(164, "success.fooBar"),.
                enums.add(key.replaceAll("([a-z])([A-Z])", "$1_$2").replace(".", "_").toUpperCase() + "(" + id + ", \"" + key + "\"),");
            }
        }

        // enums is a HashSet, so the lines print in no fixed order and not sorted by the ids they
        // were given. Ids were assigned in the iteration order of the key set.
        enums.forEach(System.out::println);
    }

    /**
     * Returns the set of bare message keys, such as "success.default", found after one of the five
     * activity prefixes in the English activity translation file. A missing file makes
     * getInputStream throw, and main passes that on.
     */
    public static Set<String> loadAllKeysFromPropertiesFile() throws Exception {
        // Loaded relative to the classpath root, so the file must be packaged under that path.
        final ClassPathResource classPathResource = new ClassPathResource("WEB-INF/resources/messages/activity_en.properties");
        try (final InputStream is = classPathResource.getInputStream()) {
            final Properties props = new Properties();
            props.load(is);
            // Sized to the property count, which is an upper bound because some keys are dropped.
            final Set<String> targetKeys = new HashSet<>(props.size());
            for (final Object keyObj: props.keySet()) {
                final String key = (String) keyObj;
                // only activity and activity step translations are kept, stripped of their prefix
                final String targetKey = key.replaceFirst("translation\\.activity\\.[A-Z_]+\\.title.", "")
                    .replaceFirst("translation\\.activity\\.[A-Z_]+\\.subtitle.", "")
                    .replaceFirst("translation\\.activity\\.[A-Z_]+\\.svgtitle.", "")
                    .replaceFirst("translation\\.activity\\.[A-Z_]+\\.step\\.[A-Z_]+.title.", "")
                    .replaceFirst("translation\\.activity\\.[A-Z_]+\\.step\\.[A-Z_]+.description.", "");
                // A key that matched no prefix keeps its length and is dropped. The same bare key
                // may come from a title and a subtitle, and it is stored only once.
                if (key.length() != targetKey.length() && !targetKeys.contains(targetKey)) {
                    targetKeys.add(targetKey);
                }
            }
            // Returned from inside the try, so the stream is closed before the caller gets the
            // set.
            return targetKeys;
        }
    }

    /**
     * Returns the first id at or above the given value that idsUsed does not hold, and adds it to
     * idsUsed. This mutation keeps a later call from returning the same id. If id is already free,
     * it is returned unchanged.
     */
    private static int getId(final Set<Integer> idsUsed, int id) {
        while (idsUsed.contains(id)) {
            id++;
        }
        idsUsed.add(id);
        return id;
    }

    /**
     * Returns the lowest id, starting at 1, which is not used by any constant.
     */
    public static int firstAvailableId() {
        // Collects the ids of all constants into a set, so each membership test in the loop is a
        // hash lookup.
        final Set<Integer> usedIds = Arrays.stream(ResultKeyId.values()).map(resultKeyId -> resultKeyId.getId()).collect(Collectors.toSet());
        // Counts up from 1 until it reaches an unused id. With ids 1 to 6 taken and 7 to 19 free,
        // the result is 7.
        int id = 1;
        while (usedIds.contains(id)) {
            id++;
        }
        return id;
    }

    /**
     * Returns one above the largest id, ignoring gaps, which gives 164 with 163 as the current
     * maximum. orElse(0) would make the result 1 only if the enum had no constants.
     */
    public static int nextHighestAvailableId() {
        return Arrays.stream(ResultKeyId.values()).mapToInt(resultKeyId -> resultKeyId.getId()).max().orElse(0) + 1;
    }

}
