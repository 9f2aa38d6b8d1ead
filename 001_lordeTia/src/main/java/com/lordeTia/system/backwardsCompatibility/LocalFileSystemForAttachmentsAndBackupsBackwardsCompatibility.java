/*
 * Runs after properties are loaded. It reads the attachment and backup root directories, builds
 * one or two local file system connections through LocalDirectoryCreator, and points the mirrorFs
 * of the matching synchronizations at them. ensure reads wizard.finished directly and needs both
 * directory properties to be non-empty. It then collects backup synchronizations and attachment
 * synchronizations and passes both sets to processDirectoriesCreation. Every connection setting
 * produced goes into one ConfigProperties that is saved through ConfigService in a single call at
 * the end. Paths pass through LogBaseDirPathSanitizer before java.nio Path splits them into a
 * parent and a last element.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.mirror.local.LocalDirectoryCreator;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.system.properties.PropertiesAccessorHolder;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates local file systems for the configured attachments and backups directories
 * and assigns them to the attachment and backup synchronizations.
 * <p>
 * When the parent directories of the two are different, two local systems are created,
 * one for the attachments and one for backups. When they are the same,
 * only one local system is created.
 **/
public class LocalFileSystemForAttachmentsAndBackupsBackwardsCompatibility implements BackwardsCompatibility {

    private static final Logger logger = LoggerFactory.getLogger(LocalFileSystemForAttachmentsAndBackupsBackwardsCompatibility.class);

    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.localFileSystemForAttachmentsAndBackups.finished";

    @Autowired
    private PropertiesAccessorHolder propertiesAccessorHolder;

    @Autowired
    private ConfigService configService;

    @Autowired
    private LocalDirectoryCreator localDirectoryCreator;

    @Autowired
    private SynchronizationDao synchronizationDao;

    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Override
    @Transactional
    public void ensure() {
        logger.info("Started.");

        if (!isWizardFinished()) {
            return;
        }

        // An empty-string default turns an absent property into "", which isConfigPropertyMissing
        // then reports.
        String attachmentRootDir = propertiesAccessorHolder.getPropertiesAccessor().getProperty("lordeTia.attachment.rootDir", "");
        String backupRootDir = propertiesAccessorHolder.getPropertiesAccessor().getProperty("lordeTia.replication.backup.dir", "");

        // The check short-circuits, so when the attachment directory is missing, the backup
        // property is neither checked nor logged.
        if (isConfigPropertyMissing(attachmentRootDir, "lordeTia.attachment.rootDir") ||
            isConfigPropertyMissing(backupRootDir, "lordeTia.replication.backup.dir")) {
            return;
        }

        // Backups are synchronizations whose snow object is a SnowBackupEntity or a
        // SnowBackupAttachmentEntity; attachments are those whose snow object is a
        // SnowAttachmentEntity.
        Set<SynchronizationEntity> backups = findEntities(SnowBackupEntity.class, SnowBackupAttachmentEntity.class);
        Set<SynchronizationEntity> attachments = findEntities(SnowAttachmentEntity.class);

        processDirectoriesCreation(attachmentRootDir, backupRootDir, backups, attachments);
        logger.info("Finished.");
    }

    private boolean isWizardFinished() {
        // A missing wizard.finished property and a false value are both treated as a clean
        // installation.
        ConfigEntity wizardFinished = configService.findPropertyByKey("wizard.finished");
        if (wizardFinished == null || !wizardFinished.getBooleanValue()) {
            logger.info("Not running {} because this is a clean installation.", this.getClass().getSimpleName());
            return false;
        }

        return true;
    }

    /**
     * Loads every synchronization and keeps those whose snow object is an instance of any given
     * type. isInstance also accepts subclasses and rejects a null snow object.
     */
    private Set<SynchronizationEntity> findEntities(Class<?>... entityTypes) {
        return transactionalCallbackExecutor.queryInTransaction(() ->
            synchronizationDao.loadAll().stream()
                .filter(sync -> Stream.of(entityTypes).anyMatch(type -> type.isInstance(sync.getSnowObject())))
                .collect(Collectors.toSet())
        );
    }

    private void processDirectoriesCreation(String attachmentRootDir, String backupRootDir,
                                            Set<SynchronizationEntity> backups, Set<SynchronizationEntity> attachments) {
        // One properties object is passed to each createLocalDirectoryConnection call, and both
        // branches share it before the final save.
        ConfigProperties properties = new ConfigProperties();
        String attachmentsParentDir = extractNormalizedRootPath(attachmentRootDir);
        String backupsParentDir = extractNormalizedRootPath(backupRootDir);
        // Example: /data/lordeTia/attachments and /data/lordeTia/backups share the parent
        // /data/lordeTia, so one connection serves both sets. /mnt/att and /data/bak have
        // different parents, so two connections are created.
        if (Objects.equals(attachmentsParentDir, backupsParentDir)) {
            MirrorDbEntity defaultFileSystemDirectory = createDefaultFileSystemDirectory(properties);
            updateEntitiesWithMirrorDb(
                defaultFileSystemDirectory,
                Stream.concat(backups.stream(), attachments.stream()).collect(Collectors.toSet())
            );
        } else {
            createSeparateDirectories(backups, attachments, properties);
        }
        // This runs after either branch, so whatever the connection calls put into properties is
        // saved together.
        configService.createOrUpdateProperties(properties);
    }

    /**
     * The raw directory properties are read again here without a default. The earlier check
     * already ensured they are non-empty.
     */
    private void createSeparateDirectories(Set<SynchronizationEntity> backups, Set<SynchronizationEntity> attachments, ConfigProperties properties) {
        logger.info("Directories were customized. Separate local file systems need to be created.");
        String attachmentDirPath = propertiesAccessorHolder.getPropertiesAccessor().getProperty("lordeTia.attachment.rootDir");
        String backupDirPath = propertiesAccessorHolder.getPropertiesAccessor().getProperty("lordeTia.replication.backup.dir");

        // The attachments connection receives only an attachment subdirectory, and the backups
        // connection receives only a backup subdirectory.
        MirrorDbEntity attachmentsDir = createLocalDirectory("Local File System - Attachments", attachmentDirPath, properties, true);
        MirrorDbEntity backupsDir = createLocalDirectory("Local File System - Backups", backupDirPath, properties, false);

        updateEntitiesWithMirrorDb(attachmentsDir, attachments);
        updateEntitiesWithMirrorDb(backupsDir, backups);
    }

    /**
     * Example: /data/lordeTia/attachments and /data/lordeTia/backups give the root /data/lordeTia
     * with the subdirectories attachments and backups.
     */
    private MirrorDbEntity createDefaultFileSystemDirectory(ConfigProperties properties) {
        logger.info("Directories were never changed. Only one local file system can be created.");
        // The shared file system is rooted at the common parent of both directories.
        // Only the last path elements become the subdirectories.
        String sanitizedPath = extractNormalizedRootPath(
            propertiesAccessorHolder.getPropertiesAccessor().getProperty("lordeTia.attachment.rootDir")
        );
        String attachmentDirPath = extractNormalizedSubDir(
            propertiesAccessorHolder.getPropertiesAccessor().getProperty("lordeTia.attachment.rootDir")
        );
        String backupDirPath = extractNormalizedSubDir(
            propertiesAccessorHolder.getPropertiesAccessor().getProperty("lordeTia.replication.backup.dir")
        );

        return localDirectoryCreator.createLocalDirectoryConnection(
            "Local File System",
            sanitizedPath,
            properties,
            attachmentDirPath,
            backupDirPath
        );
    }

    /**
     * Example: /data/bak gives the root /data and the subdirectory bak. A path without a parent,
     * such as a single relative name like bak, becomes the root itself with an empty subdirectory.
     */
    private MirrorDbEntity createLocalDirectory(String alias, String dirPath, ConfigProperties properties, boolean isAttachment) {
        Path path = Paths.get(sanitizeDirectoryPath(dirPath));
        String rootPath;
        String subDir;
        if (path.getParent() == null) {
            rootPath = path.toString();
            subDir = "";
        } else {
            rootPath = path.getParent().toString();
            subDir = path.getFileName().toString();
        }
        // Exactly one of the two subdirectory arguments is non-null, which selects whether the
        // connection serves attachments or backups.
        String attachmentDir = isAttachment ? subDir : null;
        String backupDir = isAttachment ? null : subDir;

        return localDirectoryCreator.createLocalDirectoryConnection(alias, rootPath, properties, attachmentDir, backupDir);
    }

    /**
     * A null input returns null. A path without a parent, such as a single relative name, is
     * returned as it is.
     */
    private String extractNormalizedRootPath(String dirPath) {
        if (dirPath == null) {
            return null;
        }
        Path path = Paths.get(sanitizeDirectoryPath(dirPath));
        if (path.getParent() != null) {
            return path.getParent().toString();
        }

        return path.toString();
    }

    private String extractNormalizedSubDir(String dirPath) {
        // Returns the last element of the sanitized path, for example attachments for
        // /data/lordeTia/attachments.
        return Paths.get(sanitizeDirectoryPath(dirPath)).getFileName().toString();
    }

    private String sanitizeDirectoryPath(String path) {
        return new DirectoryPathNormalizer.LogBaseDirPathSanitizer().sanitize(path);
    }

    /**
     * A null connection leaves every synchronization untouched. Otherwise each one's mirrorFs is
     * set on the loaded entity, with no explicit save.
     */
    private void updateEntitiesWithMirrorDb(MirrorDbEntity mirrorDbEntity, Set<SynchronizationEntity> synchronizationEntitySet) {
        Optional.ofNullable(mirrorDbEntity).ifPresent(mirrorDb ->
            synchronizationEntitySet.forEach(sync -> sync.setMirrorFs(mirrorDbEntity))
        );
    }

    /**
     * Null and empty values both count as missing and are logged at info level, not as warnings.
     */
    private boolean isConfigPropertyMissing(String value, String propertyName) {
        if (value == null || value.isEmpty()) {
            logger.info("Failed to find property '{}'", propertyName);
            return true;
        }
        return false;
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return IS_FINISHED_PROPERTY_KEY;
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
