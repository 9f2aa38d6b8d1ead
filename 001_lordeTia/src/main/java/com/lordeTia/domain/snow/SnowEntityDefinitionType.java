/*
 * Lists the kinds of synchronisable object. Each constant pairs a resource-bundle key with the
 * SnowObjectEntity subclass that stores it, and derives a code from its own constant name during
 * construction. The immutable enum sets group kinds for membership checks. getBySnowObjectClass
 * and the code lookups map a class or text back to a constant. The two getMatching methods move
 * between record kinds and their attachment kinds. The display value is the only mutable part and
 * is filled through the LocalizedEnum setter.
 */
package com.lordeTia.domain.snow;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.List;

public enum SnowEntityDefinitionType implements LocalizedEnum {
	TABLE("application.createSynchronizationForm.choice.table", SnowTableEntity.class),
	VIEW("application.createSynchronizationForm.choice.view", SnowViewEntity.class),
	ATTACHMENT("application.createSynchronizationForm.choice.attachment", SnowAttachmentEntity.class),
	BACKUP("application.createSynchronizationForm.choice.backup", SnowBackupEntity.class),
	BACKUP_ATTACHMENT("application.createSynchronizationForm.choice.backupAttachment", SnowBackupAttachmentEntity.class),
	ARCHIVE("application.createSynchronizationForm.choice.archive", SnowArchiveEntity.class),
	ARCHIVE_ATTACHMENT("application.createSynchronizationForm.choice.archiveAttachment", SnowArchiveAttachmentEntity.class);

	public static final ImmutableSet<SnowEntityDefinitionType> ARCHIVE_AND_ARCHIVE_ATTACHMENT_SET = Sets.immutableEnumSet(ARCHIVE, ARCHIVE_ATTACHMENT);
	/**
	 * An alias for the same set instance, not a separate set.
	 */
	public static final ImmutableSet<SnowEntityDefinitionType> ANY_ARCHIVE_SET = ARCHIVE_AND_ARCHIVE_ATTACHMENT_SET;

	public static final ImmutableSet<SnowEntityDefinitionType> TABLE_AND_ARCHIVE_SET = Sets.immutableEnumSet(TABLE, ARCHIVE);

	public static final ImmutableSet<SnowEntityDefinitionType> TABLE_VIEW_AND_BACKUP_SET = Sets.immutableEnumSet(TABLE, VIEW, BACKUP);

	public static final ImmutableSet<SnowEntityDefinitionType> TABLE_VIEW_BACKUP_AND_ARCHIVE_SET = Sets.immutableEnumSet(TABLE, VIEW, BACKUP, ARCHIVE);

	public static final ImmutableSet<SnowEntityDefinitionType> TABLE_AND_VIEW_SET = Sets.immutableEnumSet(TABLE, VIEW);

	public static final ImmutableSet<SnowEntityDefinitionType> TABLE_AND_ATTACHMENT_SET = Sets.immutableEnumSet(TABLE, ATTACHMENT);

	public static final ImmutableSet<SnowEntityDefinitionType> TABLE_VIEW_AND_ARCHIVE_SET = Sets.immutableEnumSet(TABLE, VIEW, ARCHIVE);

	public static final ImmutableSet<SnowEntityDefinitionType> ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET = Sets.immutableEnumSet(ATTACHMENT, ARCHIVE_ATTACHMENT);

	public static final ImmutableSet<SnowEntityDefinitionType> ATTACHMENT_AND_BACKUP_ATTACHMENT_SET = Sets.immutableEnumSet(ATTACHMENT, BACKUP_ATTACHMENT);
	public static final ImmutableSet<SnowEntityDefinitionType> ANY_ATTACHMENT_TYPE = Sets.immutableEnumSet(ATTACHMENT, ARCHIVE_ATTACHMENT, BACKUP_ATTACHMENT);
	public static final ImmutableSet<SnowEntityDefinitionType> BACKUP_ATTACHMENT_SET = Sets.immutableEnumSet(BACKUP_ATTACHMENT);
	public static final ImmutableSet<SnowEntityDefinitionType> BACKUP_AND_BACKUP_ATTACHMENT_SET = Sets.immutableEnumSet(BACKUP, BACKUP_ATTACHMENT);
	/**
	 * Holds all three attachment kinds plus BACKUP, even though the names list ATTACHMENT first.
	 */
	public static final ImmutableSet<SnowEntityDefinitionType> BACKUP_AND_ANY_ATTACHMENT = Sets.immutableEnumSet(ATTACHMENT, ARCHIVE_ATTACHMENT, BACKUP_ATTACHMENT, BACKUP);

	private final String key;

	private final String code;

	private final Class<? extends SnowObjectEntity> snowObjectClass;

	/**
	 * The only non-final field. Enum constants are singletons, so a value set here is seen by
	 * every user of that constant.
	 */
	private String displayValue;

	SnowEntityDefinitionType(String key, Class<? extends SnowObjectEntity> snowObjectClass) {
		this.key = key;
		this.snowObjectClass = snowObjectClass;
		// The code depends only on the constant name, so renaming a constant changes its code and
		// any stored or submitted codes that use it.
		this.code = StringUtilsExtension.constantNameToCamelCase(name());
	}

	public String getKey() {
		return key;
	}

	public String getCode() {
		return code;
	}

	public Class<? extends SnowObjectEntity> getSnowObjectClass() {
		return snowObjectClass;
	}

	/**
	 * Compares classes exactly, so a subclass of a mapped class matches nothing and leads to the
	 * exception.
	 */
	public static SnowEntityDefinitionType getBySnowObjectClass(Class snowObjectClass) {
		for (SnowEntityDefinitionType type : values()) {
			if (type.snowObjectClass.equals(snowObjectClass)) {
				return type;
			}
		}

		throw new LordeTiaException("Failed to find a type for " + snowObjectClass.getSimpleName());
	}

	/**
	 * A null code returns null, while an unknown code throws. isValidValueOfByCodeCaseIgnoring
	 * answers the same question as a boolean.
	 */
	public static SnowEntityDefinitionType valueOfByCodeCaseIgnoring(String code) {
		if (code == null) {
			return null;
		}

		SnowEntityDefinitionType type = valueOfByCodeCaseIgnoringInternal(code);
		if (type == null) {
			throw new LordeTiaException("Failed to find type by code:" + code);
		}

		return type;
	}

	public static boolean isValidValueOfByCodeCaseIgnoring(String code) {
		return code != null && valueOfByCodeCaseIgnoringInternal(code) != null;
	}

	/**
	 * Runs the input through the same conversion used to build each code, then compares ignoring
	 * case.
	 */
	private static SnowEntityDefinitionType valueOfByCodeCaseIgnoringInternal(String code) {
		for (SnowEntityDefinitionType type : values()) {
			if (type.code.equalsIgnoreCase(StringUtilsExtension.constantNameToCamelCase(code))) {
				return type;
			}
		}

		return null;
	}

	/**
	 * Codes come back in declaration order, one per constant.
	 */
	public static List<String> getCodes() {
		SnowEntityDefinitionType[] types = values();
		List<String> codes = new ArrayList<>(types.length);

		for (SnowEntityDefinitionType type : types) {
			codes.add(type.getCode());
		}

		return codes;
	}

	/**
	 * Returns the same key as getKey.
	 */
	@Override
	public String getRbKey() {
		return key;
	}

	@Override
	public String getDisplayValue() {
		return displayValue;
	}

	@Override
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	@Override
	public String getEnumName() {
		return name();
	}

	/**
	 * Only ATTACHMENT gives "attachments". BACKUP_ATTACHMENT and ARCHIVE_ATTACHMENT give
	 * "records".
	 */
	public static String whatToDownloadHumanReadable(SnowEntityDefinitionType type){
		return type == SnowEntityDefinitionType.ATTACHMENT ? "attachments" : "records";
	}

	/**
	 * BACKUP and ARCHIVE map to their own attachment kinds. Every other kind, attachment kinds
	 * included, maps to ATTACHMENT. A null type throws NullPointerException in the switch.
	 */
	public static SnowEntityDefinitionType getMatchingAttachmentType(SnowEntityDefinitionType type) {
		return switch (type) {
			case BACKUP -> SnowEntityDefinitionType.BACKUP_ATTACHMENT;
			case ARCHIVE -> SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
			default -> SnowEntityDefinitionType.ATTACHMENT;
		};
	}

	/**
	 * The inverse of getMatchingAttachmentType for the two special attachment kinds. All other
	 * kinds map to TABLE, so getMatchingSyncType(getMatchingAttachmentType(VIEW)) gives TABLE, not
	 * VIEW.
	 */
	public static SnowEntityDefinitionType getMatchingSyncType(SnowEntityDefinitionType type) {
		return switch (type) {
			case BACKUP_ATTACHMENT -> BACKUP;
			case ARCHIVE_ATTACHMENT -> ARCHIVE;
			default -> TABLE;
		};
	}
}
