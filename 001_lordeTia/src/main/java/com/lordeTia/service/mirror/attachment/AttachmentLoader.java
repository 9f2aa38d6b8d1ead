/*
 * Loads attachment records for mirrored rows and opens their files in target storage. Both load
 * methods find the attachment entity definitions related to the sync's object. For each one they
 * look up the sync that mirrors it, query that sync's mirror table by table_sys_id, tag every
 * result with that sync's id, and sort newest first. resolveAttachmentName builds a stored file
 * name from the sync's naming strategy. loadFile places that name under a folder taken from the
 * attachment's object name and passes the file to a callback.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.db.RelatedSnowObjectHelper;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.service.mirror.storage.TargetStorageFactory;
import com.lordeTia.service.mirror.tasks.initializing.AttachmentNamingInitializer;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.FileSystemUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentLoader {
    private final MirrorDatabases mirrorDatabases;
    private final RelatedSnowObjectHelper relatedSnowObjectHelper;
    private final AttachmentNamingInitializer attachmentNamingInitializer;
    private final TargetStorageFactory targetStorageFactory;
    private final SynchronizationService synchronizationService;

    @Autowired
    public AttachmentLoader(
            MirrorDatabases mirrorDatabases,
            RelatedSnowObjectHelper relatedSnowObjectHelper,
            AttachmentNamingInitializer attachmentNamingInitializer,
            TargetStorageFactory targetStorageFactory,
            SynchronizationService synchronizationService
    ) {
        this.mirrorDatabases = mirrorDatabases;
        this.relatedSnowObjectHelper = relatedSnowObjectHelper;
        this.attachmentNamingInitializer = attachmentNamingInitializer;
        this.targetStorageFactory = targetStorageFactory;
        this.synchronizationService = synchronizationService;
    }

    /**
     * Returns attachments grouped by the record they belong to, in the order each tableSysId is
     * first met across the related entities. An attachment sys_id is kept only the first time it
     * appears, even if a later entity returns it again.
     */
    public Map<String, List<AttachmentDto>> loadAttachmentsByTableSysId(SynchronizationEntity sync, List<SnowObjectEntity> snowObjectEntityList, List<String> sysIds) {
        final List<SnowObjectEntity> entities = relatedSnowObjectHelper.getRelatedSnowObjectEntities(
                snowObjectEntityList,
                sync.getSnowObject().getType(),
                SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET,
                SnowEntityDefinitionType::getMatchingAttachmentType
        );

        final Map<String, List<AttachmentDto>> result = new LinkedHashMap<>();
        // Shared across all entities, so duplicates are removed across the whole result and not
        // just within one entity's list.
        final Set<String> alreadyProcessedSysIds = new HashSet<>();
        for (SnowObjectEntity entity : entities) {
            final List<AttachmentDto> attachments = resolveAttachments(entity, sysIds);
            for (AttachmentDto dto : attachments) {
                String tableSysId = dto.getTableSysId();
                // The key is added before the duplicate check, so a tableSysId whose only
                // attachments were already taken maps to an empty list.
                result.computeIfAbsent(tableSysId, k -> new ArrayList<>());
                final List<AttachmentDto> attachmentsForTableSysId = result.get(tableSysId);

                final String attachmentSysId = dto.getSysId();
                // Each entity's list is sorted newest first, so the copy kept is the newest one
                // from the earliest entity that returned it.
                if (alreadyProcessedSysIds.contains(attachmentSysId)) {
                    continue;
                }
                attachmentsForTableSysId.add(dto);
                alreadyProcessedSysIds.add(attachmentSysId);
            }
        }
        return result;
    }

    /**
     * Looks up one related attachment entity, filtered to rows whose table_sys_id equals sysId. If
     * none is found, the result is a new empty list.
     */
    public List<AttachmentDto> loadAttachments(SynchronizationEntity sync, String sysId) {
        final Optional<SnowObjectEntity> maybeAttachmentEntity = relatedSnowObjectHelper.getRelatedSnowObjectEntity(
                sync.getSnowObject().getName(),
                sync.getSnowObject().getType(),
                SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET,
                SnowEntityDefinitionType::getMatchingAttachmentType,
                Conditions.of(new Condition("table_sys_id", Operator.EQUALS_TO, sysId))
        );
        return maybeAttachmentEntity
                .map(entity -> resolveAttachments(entity, Collections.singletonList(sysId)))
                .orElseGet(ArrayList::new);
    }

    /**
     * The naming strategy is rebuilt from the sync on every call. The file name is sanitized
     * before any sys_id prefix is added. For example, with SYS_ID_AND_FILE_NAME, sys_id "abc" and
     * a name that sanitizes to "a.pdf", the result is "abc_a.pdf".
     */
    public String resolveAttachmentName(SynchronizationEntity sync, AttachmentDto attachmentDto) {
        final AttachmentNames attachmentNames = attachmentNamingInitializer.init(sync);
        return attachmentNames.preProcess(
                FileSystemUtils.sanitizeFilename(attachmentDto.getFileName()),
                attachmentDto.getSysId()
        );
    }

    /**
     * The path is <sanitized object name>/<attachmentName>. attachmentName is used as given, so it
     * should already come from resolveAttachmentName. A new TargetStorage is created for the sync
     * on each call.
     */
    public void loadFile(SynchronizationEntity sync, AttachmentDto attachmentDto, String attachmentName, TargetStorage.WithFileInfoCallback callback) throws Exception {
        final Path path = Path.of(FileSystemUtils.sanitizeFilename(attachmentDto.getObjectName())).resolve(attachmentName);
        final TargetStorage targetStorage = targetStorageFactory.create(sync);
        targetStorage.withFile(path, callback);
    }

    private List<AttachmentDto> resolveAttachments(SnowObjectEntity entity, List<String> sysIds) {
        // Sorted by sysUpdatedOn descending, so the most recently updated attachment comes first.
        return load(entity, sysIds).stream()
                .sorted(Comparator.comparing(AttachmentDto::getSysUpdatedOn).reversed())
                .toList();
    }

    private List<AttachmentDto> load(SnowObjectEntity attachmentEntity, List<String> sysIds) {
        // The attachment table is mirrored by its own sync. That sync supplies the table name, and
        // its priority mirror DB id selects the database service.
        final SynchronizationEntity relatedSync = synchronizationService.findBySnowObjectId(attachmentEntity.getId());
        final String attachmentMirrorTableName = relatedSync.getMirrorTableName();
        final MirrorDatabaseService attachmentMirrorDatabaseService = mirrorDatabases.findByMirrorDbId(relatedSync.getMirrorDbPriorityId()).getMirrorDatabaseService();
        final List<AttachmentDto> attachments = attachmentMirrorDatabaseService.getAttachments(attachmentMirrorTableName, "table_sys_id", sysIds);
        // Tags each DTO with the id of the sync that mirrors the attachment table, not the id of
        // the caller's sync.
        attachments.forEach(attachmentDto -> attachmentDto.setRelatedSyncId(relatedSync.getId()));
        return attachments;
    }

}
