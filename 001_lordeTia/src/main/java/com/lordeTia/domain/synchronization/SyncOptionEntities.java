/*
 * Typed view over a sync's option entities, keyed by option name; every other map operation passes
 * straight to the wrapped map. Each entity stores a string value and a useSystemValue flag.
 * Getters fall back to a default when the entity is missing or flagged, and parse the stored text
 * otherwise. Setters get or create the entity, bound to the owning sync, write the value and flag,
 * and put it back. The put-back is needed because a newly created entity is not in the map yet.
 */
package com.lordeTia.domain.synchronization;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.domain.synchronization.options.RecordsDelete;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Map;
import java.util.Optional;

public class SyncOptionEntities extends ForwardingMap<String, SyncOptionEntity> {

	/**
	 * Option key names as stored in each entity's key.
	 */
	public static final class Keys {

		public static final String ARCHIVE_PLUGIN_KEY = "archivePlugin";
		public static final String INDEX_REPLICATION_KEY = "indexReplication";
		public static final String START_OFFSET_IN_SECONDS = "startOffset";
		public static final String AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE = "fillInDefaultValue";
		public static final String AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS = "asuKeepDeletedCols";
		public static final String RECORDS_DELETE = "recordsDelete";
		public static final String COLUMNS_TO_PRESERVE = "columnsToPreserve";
		public static final String TRUNCATION = "truncation";
		public static final String MISSING_COLUMNS_WARNING = "warnOnMissingColumns";
		public static final String COUNT_RECORDS = "countRecords";
		public static final String ATTACHMENT_RECORD_DIR = "attachmentRecordDir";
		public static final String READ_REPLICA_STATE = "readReplicaState";
		public static final String READ_REPLICA_NAME = "readReplicaName";
		public static final String KEY_BATCH_SIZE = "keyBatchSize";
		public static final String RECORD_BATCH_SIZE = "recordBatchSize";
		public static final String ATTACHMENTS_DIR_NAMING_STRATEGY = "attDirNS";
		public static final String ATTACHMENTS_FILE_NAMING_STRATEGY = "attFileNS";
		public static final String ATTACHMENTS_ALGORITHM_WITH_QUERY = "attAlg";
		public static final String LOG_LEVEL = "logLevel";
		public static final String SYNAPSE_INDEX_TYPE = "synapseIndexType";
		public static final String PERFORMANCE_API_COUNT_TYPE = "perfApiCountType";

		/**
		 * Collects every public field of Keys through reflection. All of them are static String
		 * constants, so the cast and get(null) succeed. Equal values would merge in the set. Field
		 * order is not specified.
		 */
		public static ImmutableSet<String> getAllKeys() throws Exception {
			final var fields = Keys.class.getFields();
			final var keys = ImmutableSet.<String>builderWithExpectedSize(fields.length);
			for (final var field : fields) {
				keys.add((String) field.get(null));
			}
			return keys.build();
		}

	}

	/**
	 * The caller's map is kept as is, not copied, so every put here also changes the map that was
	 * passed in.
	 */
	private final Map<String, SyncOptionEntity> map;
	/**
	 * Owner set on each entity this class creates.
	 */
	private final SynchronizationEntity sync;

	public SyncOptionEntities(final Map<String, SyncOptionEntity> delegate, final SynchronizationEntity sync) {
		this.map = delegate;
		this.sync = sync;
	}

	@Override
	protected Map<String, SyncOptionEntity> delegate() {
		return map;
	}

	/**
	 * Returns SYSTEM when the entry is missing or flagged as system. Otherwise it parses the
	 * stored text with Option.parse.
	 */
	private Option getOption(final String key) {
		final SyncOptionEntity entity = map.get(key);
		return entity != null && !entity.getUseSystemValue() ? Option.parse(entity.getValue()) : Option.SYSTEM;
	}

	public Option getArchivePlugin() {
		return getOption(Keys.ARCHIVE_PLUGIN_KEY);
	}

	public Option getIndexReplication() {
		return getOption(Keys.INDEX_REPLICATION_KEY);
	}

	public Option getTruncation() {
		return getOption(Keys.TRUNCATION);
	}

	public Option getMissingColumnsWarning() {
		return getOption(Keys.MISSING_COLUMNS_WARNING);
	}

	public Option getAutoSchemaUpdateFillInDefaultValue() {
		return getOption(Keys.AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE);
	}

	public void putAutoSchemaUpdateFillInDefaultValue(Option value) {
		putOption(Keys.AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE, value);
	}

	public Option getAutoSchemaUpdateKeepDeletedColumns() {
		return getOption(Keys.AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS);
	}

	public void putAutoSchemaUpdateKeepDeletedColumns(Option value) {
		putOption(Keys.AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS, value);
	}

	public void putArchivePlugin(final Option archivePlugin) {
		putOption(Keys.ARCHIVE_PLUGIN_KEY, archivePlugin);
	}

	public void putIndexReplication(final Option indexReplication) {
		putOption(Keys.INDEX_REPLICATION_KEY, indexReplication);
	}

	public void putTruncation(final Option truncation) {
		putOption(Keys.TRUNCATION, truncation);
	}

	public void putMissingColumnsWarning(final Option value) {
		putOption(Keys.MISSING_COLUMNS_WARNING, value);
	}

	/**
	 * SYSTEM and null are stored alike: a null value with the flag set. Any other option is stored
	 * as option.toString(), which getOption later passes to Option.parse, so the two must stay in
	 * step.
	 */
	private void putOption(final String key, final Option option) {
		final SyncOptionEntity entity = getSyncOptionEntity(key);
		final boolean systemOptionSelected = option == Option.SYSTEM || option == null;
		entity.setValue(systemOptionSelected ? null : option.toString());
		entity.setUseSystemValue(systemOptionSelected);
		map.put(key, entity);
	}

	/**
	 * A missing entity is created but not inserted, so each caller must put it into the map
	 * itself.
	 */
	private SyncOptionEntity getSyncOptionEntity(String key) {
		SyncOptionEntity entity = map.get(key);
		if (entity == null) {
			entity = new SyncOptionEntity();
			entity.setKey(key);
			entity.setSync(sync);
		}
		return entity;
	}

	/**
	 * A stored value that is not a decimal integer, including a null value with the flag cleared,
	 * throws NumberFormatException.
	 */
	public Optional<Integer> getStartOffsetInSeconds() {
		final SyncOptionEntity entity = map.get(Keys.START_OFFSET_IN_SECONDS);
		return entity != null && !entity.getUseSystemValue() ? Optional.of(Integer.valueOf(entity.getValue())) : Optional.<Integer>empty();
	}

	/**
	 * For example, 30 is stored as "30" with the flag cleared, while null clears the value and
	 * sets the flag.
	 */
	public void putStartOffsetInSeconds(final Integer startOffset) {
		final SyncOptionEntity entity = getSyncOptionEntity(Keys.START_OFFSET_IN_SECONDS);
		if (startOffset == null) {
			entity.setValue(null);
			entity.setUseSystemValue(true);
		} else {
			entity.setValue(startOffset.toString());
			entity.setUseSystemValue(false);
		}
		map.put(Keys.START_OFFSET_IN_SECONDS, entity);
	}

	/**
	 * Parsed like the start offset, so non-numeric text throws NumberFormatException.
	 */
	public Optional<Integer> getKeyBatchSize() {
		final SyncOptionEntity entity = map.get(Keys.KEY_BATCH_SIZE);
		return entity != null && !entity.getUseSystemValue() ? Optional.of(Integer.valueOf(entity.getValue())) : Optional.empty();
	}

	public void putKeyBatchSize(final Integer keyBatchSize) {
		final SyncOptionEntity entity = getSyncOptionEntity(Keys.KEY_BATCH_SIZE);
		if (keyBatchSize == null) {
			entity.setValue(null);
			entity.setUseSystemValue(true);
		} else {
			entity.setValue(keyBatchSize.toString());
			entity.setUseSystemValue(false);
		}
		map.put(Keys.KEY_BATCH_SIZE, entity);
	}

	/**
	 * Same parsing and fallback as the key batch size.
	 */
	public Optional<Integer> getRecordBatchSize() {
		final SyncOptionEntity entity = map.get(Keys.RECORD_BATCH_SIZE);
		return entity != null && !entity.getUseSystemValue() ? Optional.of(Integer.valueOf(entity.getValue())) : Optional.empty();
	}

	public void putRecordBatchSize(final Integer recordBatchSize) {
		final SyncOptionEntity entity = getSyncOptionEntity(Keys.RECORD_BATCH_SIZE);
		if (recordBatchSize == null) {
			entity.setValue(null);
			entity.setUseSystemValue(true);
		} else {
			entity.setValue(recordBatchSize.toString());
			entity.setUseSystemValue(false);
		}
		map.put(Keys.RECORD_BATCH_SIZE, entity);
	}

	public RecordsDelete getRecordsDelete() {
		return getEnum(Keys.RECORDS_DELETE, RecordsDelete.SYSTEM, RecordsDelete.class);
	}

	public void setRecordsDelete(final RecordsDelete recordsDelete) {
		setEnum(Keys.RECORDS_DELETE, recordsDelete, RecordsDelete.SYSTEM);
	}

	public AttachmentsDirNamingStrategy getAttachmentsDirNamingStrategy() {
		return getEnum(Keys.ATTACHMENTS_DIR_NAMING_STRATEGY, AttachmentsDirNamingStrategy.SYSTEM, AttachmentsDirNamingStrategy.class);
	}

	public void putAttachmentsDirNamingStrategy(final AttachmentsDirNamingStrategy attachmentDirNamingStrategy) {
		setEnum(Keys.ATTACHMENTS_DIR_NAMING_STRATEGY, attachmentDirNamingStrategy, AttachmentsDirNamingStrategy.SYSTEM);
	}

	public AttachmentsFileNamingStrategy getAttachmentsFileNamingStrategy() {
		return getEnum(Keys.ATTACHMENTS_FILE_NAMING_STRATEGY, AttachmentsFileNamingStrategy.SYSTEM, AttachmentsFileNamingStrategy.class);
	}

	public void putAttachmentsFileNamingStrategy(final AttachmentsFileNamingStrategy attachmentFileNamingStrategy) {
		setEnum(Keys.ATTACHMENTS_FILE_NAMING_STRATEGY, attachmentFileNamingStrategy, AttachmentsFileNamingStrategy.SYSTEM);
	}

	/**
	 *
	 * @return The {@link com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm} for the current
	 * synchronization. If no algorithm has been set, the default <tt>AUTO</tt> will be returned.
	 */
	public AttachmentsAlgorithm getAttachmentAlgorithm() {
		// AUTO also comes back when AUTO itself was stored, because setEnum flags the default
		// value as system.
		return getEnum(Keys.ATTACHMENTS_ALGORITHM_WITH_QUERY, AttachmentsAlgorithm.AUTO, AttachmentsAlgorithm.class);
	}

	/**
	 * Setter for the option {@link com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm}.
	 *
	 * @param attAlg {@link com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm}
	 */
	public void putAttachmentAlgorithm(final AttachmentsAlgorithm attAlg) {
		// Null is stored as AUTO's name with the system flag set.
		setEnum(Keys.ATTACHMENTS_ALGORITHM_WITH_QUERY, attAlg, AttachmentsAlgorithm.AUTO);
	}

	/**
	 *
	 * @return If set, the custom list of "columns to preserve" as a simple comma-separated String.
	 */
	public Optional<String> getCustomColumnsToPreserve() {
		// Also requires a non-null value, since setCustomColumnsToPreserve can leave one unset.
		final SyncOptionEntity entity = map.get(Keys.COLUMNS_TO_PRESERVE);
		return entity != null && !entity.getUseSystemValue() && entity.getValue() != null ? Optional.of(entity.getValue()) : Optional.empty();
	}

	public ImmutableSet<String> getCustomColumnsToPreserveAsSet() {
		// Empty set when no custom value is set.
		return getCustomColumnsToPreserve()
				.map(StringUtilsExtension::csvAsImmutableSetOfTrimmedNonEmptyValues)
				.orElse(ImmutableSet.<String>of());
	}

	/**
	 * Setter for the custom list of "columns to preserve" as a simple comma-separated String. If <tt>null</tt>, use
	 * the system value.
	 *
	 * @param customColumnsToPreserve custom list of "columns to preserve" as a simple comma-separated String or
	 *                                <tt>null</tt> for system value.
	 */
	public void setCustomColumnsToPreserve(String customColumnsToPreserve) {
		// The raw string is stored whatever its content. The flag follows
		// StringUtilsExtension.hasLength, so the getter returns the string only when that check
		// passed.
		final SyncOptionEntity entity = getSyncOptionEntity(Keys.COLUMNS_TO_PRESERVE);
		entity.setValue(customColumnsToPreserve);
		entity.setUseSystemValue(!StringUtilsExtension.hasLength(customColumnsToPreserve));
		map.put(Keys.COLUMNS_TO_PRESERVE, entity);
	}

	/**
	 * Unlike getOption, the fallback here is ENABLED. Storing SYSTEM with putCountEnabled
	 * therefore reads back as ENABLED.
	 */
	public Option getCountEnabled() {
		final SyncOptionEntity entity = map.get(Keys.COUNT_RECORDS);
		return entity != null && !entity.getUseSystemValue() ? Option.parse(entity.getValue()) : Option.ENABLED;
	}

	public void putCountEnabled(final Option countEnabled) {
		putOption(Keys.COUNT_RECORDS, countEnabled);
	}

	public Optional<String> getAttachmentRecordDir() {
		final SyncOptionEntity entity = map.get(Keys.ATTACHMENT_RECORD_DIR);
		return entity != null && !entity.getUseSystemValue() && entity.getValue() != null ? Optional.of(entity.getValue()) : Optional.empty();
	}

	/**
	 * An empty string is still stored as "", but it is flagged as system, so
	 * getAttachmentRecordDir returns empty.
	 */
	public void setAttachmentRecordDir(final String directory) {
		final SyncOptionEntity entity = getSyncOptionEntity(Keys.ATTACHMENT_RECORD_DIR);
		entity.setValue(directory);
		entity.setUseSystemValue(directory == null || "".equals(directory));
		map.put(Keys.ATTACHMENT_RECORD_DIR, entity);
	}

	/**
	 * The state goes through putOption. A null or empty name is stored as null with the system
	 * flag set.
	 */
	public void setReadReplica(final Option readReplicaState, final String readReplicaName) {

		putOption(Keys.READ_REPLICA_STATE, readReplicaState);

		final SyncOptionEntity replicaState = getSyncOptionEntity(Keys.READ_REPLICA_NAME);
		final boolean hasValue = readReplicaName != null && !readReplicaName.isEmpty();
		replicaState.setValue(hasValue ? readReplicaName : null);
		replicaState.setUseSystemValue(!hasValue);
		map.put(Keys.READ_REPLICA_NAME, replicaState);
	}

	public Option getReadReplicaState() {
		return getOptionByKey(Keys.READ_REPLICA_STATE);
	}

	/**
	 * Reads the stored value whatever the useSystemValue flag says, and falls back to SYSTEM
	 * through parseOrDefault.
	 */
	private Option getOptionByKey(final String key) {
		SyncOptionEntity option = map.get(key);
		// a missing option is read from a detached default entity that is not added to the map
		if (option == null) {
			option = createNewSyncOptionEntityForOption(key);
		}
		return Option.parseOrDefault(option.getValue(), Option.SYSTEM);
	}

	private SyncOptionEntity createNewSyncOptionEntityForOption(String key) {
		final var option = new SyncOptionEntity();
		option.setKey(key);
		option.setSync(sync);
		option.setUseSystemValue(true);
		// Unlike putOption, which leaves the value null for system, this default entity carries
		// SYSTEM's text as its value.
		option.setValue(Option.SYSTEM.toString());
		return option;
	}

	/**
	 * Optional.of is safe only because setReadReplica clears the flag only for a non-empty name.
	 */
	public Optional<String> getReadReplicaName() {
		final SyncOptionEntity entity = map.get(Keys.READ_REPLICA_NAME);
		return entity != null && !entity.getUseSystemValue() ? Optional.of(entity.getValue()) : Optional.empty();
	}

	public LogLevel getLogLevel() {
		return getEnum(Keys.LOG_LEVEL, LogLevel.SYSTEM, LogLevel.class);
	}

	public void setLogLevel(final LogLevel logLevel) {
		setEnum(Keys.LOG_LEVEL, logLevel, LogLevel.SYSTEM);
	}

	public SynapseIndexTypeOption getSynapseIndexType() {
		return getEnum(Keys.SYNAPSE_INDEX_TYPE, SynapseIndexTypeOption.SYSTEM, SynapseIndexTypeOption.class);
	}

	public void setSynapseIndexType(final SynapseIndexTypeOption type) {
		setEnum(Keys.SYNAPSE_INDEX_TYPE, type, SynapseIndexTypeOption.SYSTEM);
	}
	
	public PerformanceApiCountType getPerformanceApiCountType() {
		return getEnum(Keys.PERFORMANCE_API_COUNT_TYPE, PerformanceApiCountType.SYSTEM, PerformanceApiCountType.class);
	}

	public void setPerformanceApiCountType(final PerformanceApiCountType type) {
		setEnum(Keys.PERFORMANCE_API_COUNT_TYPE, type, PerformanceApiCountType.SYSTEM);
	}

	/**
	 * A stored name that matches no constant of the type throws IllegalArgumentException from
	 * Enum.valueOf.
	 */
	private <T extends Enum<T>> T getEnum(final String key, final T system, final Class<T> type) {
		final SyncOptionEntity entity = map.get(key);
		return entity != null && !entity.getUseSystemValue() ? Enum.valueOf(type, entity.getValue()) : system;
	}

	/**
	 * Null is replaced by the default, and the name is stored even for the default. For example,
	 * setLogLevel(null) stores "SYSTEM" with the flag set. Only the default constant sets the
	 * flag; any other value clears it.
	 */
	private <T extends Enum<T>> void setEnum(final String key, Enum<T> value, final Enum<T> system) {
		final SyncOptionEntity entity = getSyncOptionEntity(key);
		if (value == null) {
			value = system;
		}
		entity.setValue(value.name());
		entity.setUseSystemValue(value == system);
		map.put(key, entity);
	}

}
