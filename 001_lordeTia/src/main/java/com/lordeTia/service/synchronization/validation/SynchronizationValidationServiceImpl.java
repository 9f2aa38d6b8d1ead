/*
 * Answers name-clash questions through named queries on SynchronizationDao, or through an
 * existence check on MirrorTableDao, each in a read-only transaction. validateSynchronization
 * compares the submitted settings with the stored synchronization, if there is one, to decide
 * which checks are needed. It then fetches Validator beans by name from the application context
 * and has each one write into the same Errors object.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.dao.MirrorTableDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.config.MirrorDbInfos;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Each constant is the bean name of a Validator fetched by getValidator. Renaming a bean without
 * updating its constant makes validation fail at runtime.
 */
@Service("synchronizationValidationService")
public class SynchronizationValidationServiceImpl implements SynchronizationValidationService {
  public static final String SYNCHRONIZATION_SETTINGS_VALIDATOR_NAME = "synchronizationSettingsValidator";
  public static final String SYNCHRONIZATION_SETTINGS_ARCHIVE_VALIDATOR_NAME = "synchronizationSettingsArchiveValidator";
  public static final String SYNCHRONIZATION_NAME_VALIDATOR_NAME = "synchronizationNameValidator";
  public static final String MIRROR_TABLE_NAME_VALIDATOR_NAME = "mirrorTableNameValidator";
  public static final String MIRROR_FOLDER_NAME_VALIDATOR_NAME = "mirrorFolderNameValidator";
  public static final String MIRROR_ATTACHMENT_FOLDER_NAME_VALIDATOR_NAME = "mirrorAttachmentFolderNameValidator";
  public static final String ATTACHMENT_VALIDATOR_NAME = "synchronizationSettingsAttachmentValidator";
  public static final String BACKUP_VALIDATOR_NAME = "synchronizationSettingsBackupValidator";
  public static final String BACKUP_ATTACHMENT_VALIDATOR_NAME = "synchronizationSettingsBackupAttachmentValidator";
  
  @Autowired
  private SynchronizationDao synchronizationDao;

  @Autowired
  private MirrorTableDao mirrorTableDao;

  @Autowired
  private MirrorDatabases mirrorDatabases;

  @Autowired
  private ApplicationContext applicationContext;

  @Override
  @Transactional(readOnly = true)
  public boolean mirrorTableNameExists(String mirrorTableName, MirrorDbInfo mirrorDbInfo) {
    Assert.hasLength(mirrorTableName, "mirrorTableName cannot be null or empty string");

    // Asks the mirror database itself whether the table exists, regardless of which
    // synchronization uses it.
    return mirrorTableDao.mirrorTableExists(mirrorTableName, mirrorDbInfo);
  }

  @Override
  @Transactional(readOnly = true)
  public boolean mirrorTableNameExists(String mirrorTableName, Long syncId, MirrorDbInfo mirrorDbInfo) {
    Assert.hasLength(mirrorTableName, "mirrorTableName cannot be null or empty string");
    Assert.notNull(syncId, "Id of synchronization to ignore must not be null.");
    // Map.of rejects null values, so mirrorDbInfo and its id must be non-null, or a
    // NullPointerException is thrown before the query runs.
    Map<String, Object> attributeMap = Map.of("syncId", syncId,
                                              "mirrorTableName", mirrorTableName,
                                              "mirrorDbId", mirrorDbInfo.id()
    );
    // Any entity returned by the named query counts as a clash. The query receives the id to
    // ignore, the table name and the database id.
    List<SynchronizationEntity> synchronizations = synchronizationDao.find("SynchronizationEntity.findByMirrorTableNameIgnoreId", attributeMap);

    return !synchronizations.isEmpty();
  }

  @Override
  @Transactional(readOnly = true)
  public boolean synchronizationNameExists(String syncName) {
    Assert.hasLength(syncName, "mirrorTableName cannot be null or empty string");
    Map<String, Object> attributeMap = Map.of("syncName", syncName);
    List<SynchronizationEntity> synchronizations = synchronizationDao.find("SynchronizationEntity.findBySyncTableName", attributeMap);

    return !synchronizations.isEmpty();
  }

  @Override
  @Transactional(readOnly = true)
  public boolean synchronizationNameExists(String syncName, Long id) {
    Assert.hasLength(syncName, "mirrorTableName cannot be null or empty string");
    Assert.notNull(id, "Id of synchronization to ignore must not be null.");

    Map<String, Object> attributeMap = Map.of("syncName", syncName, "syncId", id);
    List<SynchronizationEntity> synchronizations = synchronizationDao.find("SynchronizationEntity.findBySyncTableNameIgnoreId", attributeMap);

    return !synchronizations.isEmpty();
  }

  @Override
  public void validateSynchronization(SynchronizationEntity sync, SnowEntityDefinitionType entityType, SynchronizationSettings toValidate, Errors errors) {
    // With no stored synchronization, every change flag except mirrorDbChanged stays true. A new
    // synchronization therefore always has its name and its table or folder name checked.
    boolean syncNameChanged = true;

    if (sync != null) {
      String oldSyncName = sync.getName();
      String newSyncName = toValidate.getSynchronizationName();
      // A stored null name counts as changed. Equal names, for example "Orders" kept as "Orders",
      // skip the name validator.
      syncNameChanged = oldSyncName == null || !oldSyncName.equals(newSyncName);
    }

    // Comparing the combined priority ids means that moving a synchronization to another database
    // or file store re-checks the target name, even when the name itself is unchanged.
    var mirrorDbPriorityId = SynchronizationEntity.getMirrorDbPriorityId(toValidate.getMirrorDbId(), toValidate.getMirrorFsId());
    boolean mirrorDbChanged = sync != null && !Objects.equals(mirrorDbPriorityId, sync.getMirrorDbPriorityId());
    boolean mirrorTableNameChanged = true;

    if (sync != null) {
      String oldTableName = sync.getMirrorTableName();
      String newTableName = toValidate.getMirrorTableName();
      mirrorTableNameChanged = oldTableName == null || !oldTableName.equals(newTableName);
    }

    boolean validateMirrorTableName = mirrorDbChanged || mirrorTableNameChanged;

    if (syncNameChanged) {
      getValidator(SYNCHRONIZATION_NAME_VALIDATOR_NAME).validate(toValidate, errors);
    }

    // Backup types get no table or folder name check here; their own validators run below.
    if (entityType != SnowEntityDefinitionType.BACKUP &&
        entityType != SnowEntityDefinitionType.BACKUP_ATTACHMENT &&
        validateMirrorTableName) {
      // Either lookup may give null, and the branches below test for it before choosing a check.
      MirrorDbInfos dbInfos = new MirrorDbInfos(mirrorDatabases.getAllMirrorDbInfos());
      MirrorDbInfo mirrorDb = dbInfos.findById(toValidate.getMirrorDbId());
      MirrorDbInfo mirrorFs = dbInfos.findById(toValidate.getMirrorFsId());

      // Wraps the settings so that the name validators also receive the entity type.
      DelegatingSynchronizationSettings toValidateAugmented = new DelegatingSynchronizationSettings(toValidate, entityType);

      // Attachment types check both the table and the attachment folder. Otherwise, a file store
      // that is not a database selects the folder check; failing that, a found database selects
      // the table check. If neither is found, no target name is checked.
      if (SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(entityType)) {
        getValidator(MIRROR_TABLE_NAME_VALIDATOR_NAME).validate(toValidateAugmented, errors);
        getValidator(MIRROR_ATTACHMENT_FOLDER_NAME_VALIDATOR_NAME).validate(toValidateAugmented, errors);
      } else if (mirrorFs != null && !DatabaseType.isDatabase(mirrorFs.type())) {
        getValidator(MIRROR_FOLDER_NAME_VALIDATOR_NAME).validate(toValidateAugmented, errors);
      } else if (mirrorDb != null) {
        getValidator(MIRROR_TABLE_NAME_VALIDATOR_NAME).validate(toValidateAugmented, errors);
      }
    }

    // Exactly one settings validator runs per call. For ATTACHMENT, only new synchronizations are
    // checked; both archive types share one validator, and every other type falls to the general
    // one.
    if (entityType == SnowEntityDefinitionType.ATTACHMENT) {
      if (sync == null) {
        // attachment settings are validated only for a new synchronization
        getValidator(ATTACHMENT_VALIDATOR_NAME).validate(toValidate, errors);
      }
    } else if (entityType == SnowEntityDefinitionType.BACKUP) {
      getValidator(BACKUP_VALIDATOR_NAME).validate(toValidate, errors);
    } else if (entityType == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
      getValidator(BACKUP_ATTACHMENT_VALIDATOR_NAME).validate(toValidate, errors);
    } else if (entityType == SnowEntityDefinitionType.ARCHIVE || entityType == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT) {
      getValidator(SYNCHRONIZATION_SETTINGS_ARCHIVE_VALIDATOR_NAME).validate(toValidate, errors);
    } else {
      getValidator(SYNCHRONIZATION_SETTINGS_VALIDATOR_NAME).validate(toValidate, errors);
    }
  }

  private Validator getValidator(String name) {
    // Looked up on every call. A missing bean raises NoSuchBeanDefinitionException, and a bean of
    // another type raises ClassCastException.
    return (Validator) applicationContext.getBean(name);
  }
}
