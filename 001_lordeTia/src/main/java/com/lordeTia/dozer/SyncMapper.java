/*
 * Converts synchronization entities, view rows, activity log entries and web forms into API DTOs
 * and settings forms, and back again. Most methods create a fresh target, copy fields one by one,
 * and hand the harder fields to injected converters: columns, retention, durations, record counts,
 * log files and URLs. Schedulers are mapped through SchedulerMapper. The type of the snow object
 * on a synchronization decides which one of the table, view, attachment, backup, backup
 * attachment, archive or archive attachment fields receives its name. Column lists are either
 * resolved per entity or taken from a batch preloaded in SynchronizationsWithColumns.
 */
package com.lordeTia.dozer;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.dozer.converter.ActivityLogFileCustomConverter;
import com.lordeTia.dozer.converter.ActivityLogRecordCountCustomConverter;
import com.lordeTia.dozer.converter.ActivityLogURLCustomConverter;
import com.lordeTia.dozer.converter.AutoSchemaUpdateToBooleanConverter;
import com.lordeTia.dozer.converter.ColumnDtoListCustomConverter;
import com.lordeTia.dozer.converter.ColumnsToExcludeDtoCustomConverter;
import com.lordeTia.dozer.converter.DateToUserTimeZoneCustomConverter;
import com.lordeTia.dozer.converter.DurationInMillisToFormatedDurationCustomConverter;
import com.lordeTia.dozer.converter.RetentionPeriodCustomConverter;
import com.lordeTia.dozer.converter.SyncViewEntityStatusConverter;
import com.lordeTia.dozer.converter.SynchronizationViewConverter;
import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.dto.TagDto;
import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.sncPlugin.SynchronizationDefinitionDto;
import com.lordeTia.service.sncPlugin.SynchronizationRunDto;
import com.lordeTia.service.synchronization.SynchronizationsWithColumns;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.ListUtils;
import com.lordeTia.web.api.dto.ColumnDto;
import com.lordeTia.web.api.dto.DataFormatDto;
import com.lordeTia.web.api.dto.ExistingSynchronizationDto;
import com.lordeTia.web.api.dto.NewSynchronizationDto;
import com.lordeTia.web.api.dto.SynchronizationBulkGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationStatusDto;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-call state, so one shared instance can serve concurrent calls. Every collaborator
 * except the time-zone converter comes from the Spring container.
 */
@Component
public class SyncMapper {
	@Autowired
	private SynchronizationViewConverter synchronizationViewConverter;
	@Autowired
	private ActivityLogRecordCountCustomConverter activityLogRecordCountCustomConverter;
	@Autowired
	private SchedulerMapper schedulerMapper;
	@Autowired
	private ColumnDtoListCustomConverter columnDtoListCustomConverter;
	@Autowired
	private ColumnsToExcludeDtoCustomConverter columnsToExcludeDtoCustomConverter;
	@Autowired
	private RetentionPeriodCustomConverter retentionPeriodCustomConverter;
	@Autowired
	private SyncViewEntityStatusConverter syncViewEntityStatusConverter;
	/**
	 * Built with new for each mapper instance rather than taken from the container. Only the
	 * status mapping uses it.
	 */
	private final DateToUserTimeZoneCustomConverter dateToUserTimeZoneCustomConverter = new DateToUserTimeZoneCustomConverter();
	@Autowired
	private DurationInMillisToFormatedDurationCustomConverter durationInMillisToFormatedDurationCustomConverter;
	@Autowired
	private ActivityLogFileCustomConverter activityLogFileCustomConverter;
	@Autowired
	private ActivityLogURLCustomConverter activityLogURLCustomConverter;
	@Autowired
	private AutoSchemaUpdateToBooleanConverter autoSchemaUpdateToBooleanConverter;
	/**
	 * Consulted only when a settings form still has no priority id, to fill in the primary mirror
	 * endpoint.
	 */
	@Autowired
	private MirrorDatabases mirrorDatabases;

	public ExistingSynchronizationDto fromEntity(final SynchronizationEntity sync) {
		return fromEntity(sync, false);
	}

	/**
	 * Resolves columns for a single synchronization by passing an empty list as the second
	 * converter argument. The batch overload passes preloaded columns in that position instead.
	 */
	public ExistingSynchronizationDto fromEntity(final SynchronizationEntity sync, boolean isV2Api) {
		List<ColumnDto> columns = columnDtoListCustomConverter.convert(sync.getSnowObject(), List.of());
		List<ColumnDto> columnsToExclude = columnsToExcludeDtoCustomConverter.convert(sync.getSnowObject(), List.of());

		return fromEntity(sync, isV2Api, columns, columnsToExclude);
	}

	/**
	 * Both public entry points end here. sync is dereferenced without a null check, so callers
	 * must pass a non-null entity.
	 */
	private ExistingSynchronizationDto fromEntity(final SynchronizationEntity sync, boolean isV2Api, List<ColumnDto> columns, List<ColumnDto> columnsToExclude) {
		final SnowObjectEntity snowObject = sync.getSnowObject();

		var dto = new ExistingSynchronizationDto();
		dto.setId(sync.getEntityId());
		dto.setName(sync.getName());
		dto.setMirrorTable(sync.getMirrorTableName());
		dto.setColumns(columns);
		dto.setColumnsToExclude(columnsToExclude);
		dto.setAllowInheritedColumns(sync.isIncludeInheritedColumns());
		// The same autoSchemaUpdate value is copied into both the auto-update flag and the
		// update-before-run flag.
		dto.setAutoSchemaUpdate(sync.getAutoSchemaUpdate());
		dto.setUpdateBeforeSynchronizationRun(sync.getAutoSchemaUpdate());
		dto.setReferenceFieldType(sync.getReferenceFieldType());
		// A missing snow object gives an empty string here, whereas syncToSyncDefinitionDto gives
		// null for an empty query.
		dto.setEncodedQuery(snowObject != null ? snowObject.getRawEncodedQuery() : "");
		dto.setDeleteStrategy(sync.getDeleteType());
		dto.setActive(sync.isEnabled());
		dto.setMirrorDbId(sync.getMirrorDbId());
		dto.setMirrorFsId(sync.getMirrorFsId());
		dto.setTags(getTagDtos(sync.getTags()));
		// The incremental scheduler is mapped with a different flag set from the additional
		// schedulers below.
		dto.setScheduler(schedulerMapper.fromEntity(sync.getIncrementalLoadScheduler(), false, isV2Api, true));
		// V2 responses list every additional scheduler. V1 responses expose only the first one as
		// the full-load scheduler and drop the rest.
		if (isV2Api) {
			sync.getAdditionalSchedulers().forEach(additionalScheduler -> dto.addAdditionalScheduler(schedulerMapper.fromEntity(additionalScheduler, true)));
		} else {
			dto.setFullLoadScheduler(schedulerMapper.fromEntity(ListUtils.firstOrNull(sync.getAdditionalSchedulers()), true, false));
		}
		dto.setSchedulerPriority(sync.getSchedulerPriority());

		// instanceof is false for null, so this block is skipped when there is no snow object. The
		// master table is set only here, because the VIEW case below sets the synchronization type
		// but not the master table.
		if (snowObject instanceof SnowViewEntity) {
			dto.setSynchronizationType(((SnowViewEntity) snowObject).getSynchronizationType());
			dto.setMasterTable(((SnowViewEntity) snowObject).getMasterTable());
		}

		// The DTO's current retention value, not yet set at this point, is passed as the
		// converter's existing-value argument. snowObject may be null here.
		dto.setRetentionPeriod(retentionPeriodCustomConverter.convert(snowObject, dto.getRetentionPeriod()));

		// With a null type no object name is set. The switch has no default, so any other constant
		// also leaves every name field unset.
		if (snowObject != null && snowObject.getType() != null) {
			switch (snowObject.getType()) {
				case TABLE:
					dto.setTable(snowObject.getName());
					break;
				case VIEW:
					dto.setView(snowObject.getName());
					// Assumes any object typed VIEW is a SnowViewEntity. Otherwise the cast throws
					// ClassCastException.
					SnowViewEntity snowView = (SnowViewEntity) snowObject;
					dto.setSynchronizationType(snowView.getSynchronizationType());
					break;
				case ATTACHMENT:
					dto.setAttachment(snowObject.getName());
					// Attachment-type objects are cast to AttachmentsSupport to read their local
					// directory.
					dto.setAttachmentDirectory(((AttachmentsSupport)snowObject).getLocalDir());
					break;
				case BACKUP:
					dto.setBackup(snowObject.getName());
					// Only BACKUP carries a format here. BACKUP_ATTACHMENT and ARCHIVE get only
					// their name in this mapping.
					dto.setFormat(((SnowBackupEntity) snowObject).getFormat());
					break;
				case BACKUP_ATTACHMENT:
					dto.setBackupAttachment(snowObject.getName());
					break;
				case ARCHIVE:
					dto.setArchive(snowObject.getName());
					break;
				case ARCHIVE_ATTACHMENT:
					dto.setArchiveAttachment(snowObject.getName());
					dto.setAttachmentDirectory(((AttachmentsSupport)snowObject).getLocalDir());
					break;
			}
		}

		// Runs last, so the offset step sees the fully populated scheduler fields on the DTO.
		schedulerMapper.offsetSchedulers(dto, sync);

		return dto;
	}

	/**
	 * A null entity yields an empty DTO rather than an exception.
	 */
	public SynchronizationViewDto syncViewEntityToDto(SynchronizationViewEntity entity) {
		SynchronizationViewDto dto = new SynchronizationViewDto();

		if (entity != null) {
			dto.setEntityId(entity.getEntityId());
			// The mirror database and file store are optional references, so each id becomes null
			// when its reference is absent.
			dto.setMirrorDbId(entity.getMirrorDb() != null ? entity.getMirrorDb().getId() : null);
			dto.setMirrorFsId(entity.getMirrorFs() != null ? entity.getMirrorFs().getId() : null);
			dto.setName(entity.getName());
			dto.setMirrorTableName(entity.getMirrorTableName());
			dto.setWorkflow(entity.getWorkflow());
			// The type is resolved from the stored code only when a code is present; otherwise it
			// is left null.
			dto.setType(entity.getSnowtableType() != null ? SnowEntityDefinitionType.valueOfByCodeCaseIgnoring(entity.getSnowtableType()) : null);
			dto.setSnowObject(entity.getSnowObject());
			dto.setTags(getTagDtos(entity.getTags()));

			// The last log id and its start and end dates are copied only when a previous run
			// exists. Otherwise they keep the DTO defaults.
			if (entity.getLastLog() != null) {
				dto.setLastLogId(entity.getLastLog().getEntityId());
				dto.setLastStart(entity.getLastLog().getStartDate());
				dto.setLastEnd(entity.getLastLog().getEndDate());
			}
			dto.setNextStart(entity.getNextStart());

			dto.setEnabled(entity.isEnabled());
			dto.setLastSyncStatus(entity.getLastStatus());
			// The DTO's default duration is passed as the converter's existing-value argument.
			dto.setDuration(synchronizationViewConverter.convert(entity.getLastDuration(), dto.getDuration()));
			dto.setManual(entity.isManual());
			dto.setWaiting(entity.isWaiting());
			dto.setRunning(entity.isRunning());
			dto.setSnowType(SnowEntityDefinitionType.valueOfByCodeCaseIgnoring(entity.getSnowtableType()));
			dto.setReferenceFieldType(entity.getReferenceFieldType());
		}

		return dto;
	}

	/**
	 * Builds the status summary shown for a synchronization. A null entity gives an empty DTO.
	 */
	public SynchronizationStatusDto syncViewToSynchronizationStatusDto(SynchronizationViewEntity entity) {
		var dto = new SynchronizationStatusDto();

		if (entity != null) {
			// Status is derived from the whole view entity, not from a single column.
			dto.setStatus(syncViewEntityStatusConverter.convert(entity, dto.getStatus()));

			if (entity.getLastLog() != null) {
				// The start time is shifted into the user's time zone; the raw date is not copied.
				dto.setStartedOn(dateToUserTimeZoneCustomConverter.convert(entity.getLastLog().getStartDate(), dto.getStartedOn()));
				dto.setStartedBy(entity.getLastLog().getStartedBy());
				dto.setLatestHistoryId(entity.getLastLog().getEntityId());
			}

			// The raw milliseconds are always copied, even when null. The formatted text is
			// produced only for a non-null duration.
			dto.setDurationInMillis(entity.getLastDuration());
			if (entity.getLastDuration() != null) {
				dto.setDuration(durationInMillisToFormatedDurationCustomConverter.convert(entity.getLastDuration(), dto.getDuration()));
			}

			// All six counts come from the last log. Each goes through the record-count converter,
			// with the DTO's current value as the fallback argument.
			if (entity.getLastLog() != null) {
				dto.setToInsert(activityLogRecordCountCustomConverter.convert(entity.getLastLog().getTotalToInsert(), dto.getToInsert()));
				dto.setToUpdate(activityLogRecordCountCustomConverter.convert(entity.getLastLog().getTotalToUpdate(), dto.getToUpdate()));
				dto.setToDelete(activityLogRecordCountCustomConverter.convert(entity.getLastLog().getTotalToDelete(), dto.getToDelete()));
				dto.setInserted(activityLogRecordCountCustomConverter.convert(entity.getLastLog().getInsertedCount(), dto.getInserted()));
				dto.setUpdated(activityLogRecordCountCustomConverter.convert(entity.getLastLog().getUpdatedCount(), dto.getUpdated()));
				dto.setDeleted(activityLogRecordCountCustomConverter.convert(entity.getLastLog().getDeletedCount(), dto.getDeleted()));
			}
		}

		return dto;
	}

	/**
	 * Builds a settings form from a create request. A null DTO gives an empty form.
	 */
	public SynchronizationSettingsForm newSyncDtoToSynchronizationSettingsForm(NewSynchronizationDto dto) {
		SynchronizationSettingsForm form = new SynchronizationSettingsForm();

		if (dto != null) {
			form.setSynchronizationName(dto.getName());
			form.setMirrorTableName(dto.getMirrorTable());
			form.setSynchronizationType(dto.getSynchronizationType());
			form.setMasterTable(dto.getMasterTable());
			// The encoded query is always wrapped in an SncEncodedQuery, even when the DTO's query
			// is null.
			form.setSncEncodedQuery(new SncEncodedQuery(dto.getEncodedQuery()));
			form.setDeleteType(dto.getDeleteStrategy());
			form.setToSynchronizeFromSet(columnDtosAsColumnIdentifierSet(dto.getColumns()));
			form.setToExcludeFromSet(columnDtosAsColumnIdentifierSet(dto.getColumnsToExclude()));
			form.setIncludeInheritedColumns(dto.isAllowInheritedColumns());
			form.setAutoSchemaUpdate(dto.getAutoSchemaUpdate());
			// A missing reference field type defaults to SYS_IDS. The existing-DTO path copies it
			// without a default.
			form.setReferenceFieldType(dto.getReferenceFieldType() != null ? dto.getReferenceFieldType() : ReferenceFieldType.SYS_IDS);
			form.setEnabled(dto.isActive());
			form.setLocalDir(dto.getLocalDir());
			form.setRetentionPeriod(dto.getRetentionPeriod());
			form.setFormat(dto.getFormat());
			form.setRotation(dto.getRotation());
			form.setMirrorDbId(dto.getMirrorDbId());
			form.setMirrorFsId(dto.getMirrorFsId());
			// Checked after both the database and file-store ids are set. If the form still
			// reports no priority id, the primary endpoint from MirrorDatabases is used.
			if (form.getMirrorDbPriorityId() == null) {
				form.setMirrorDbOrFsId(mirrorDatabases.findPrimaryEndpointInfo());
			}
			// Tags are copied without conversion, whereas the existing-DTO path maps each TagDto
			// to a TagEntity.
			form.setTags(dto.getTags());
		}

		return form;
	}

	/**
	 * Writes into the caller's DTO instead of returning a new one. Nothing happens if either
	 * argument is null.
	 */
	public void syncSettingsFormToNewSyncDto(SynchronizationSettingsForm form, NewSynchronizationDto dto) {
		if (form != null && dto != null) {
			dto.setName(form.getSynchronizationName());
			dto.setMirrorTable(form.getMirrorTableName());
			dto.setSynchronizationType(form.getSynchronizationType());
			dto.setMasterTable(form.getMasterTable());
			// Takes the raw query string from the form, the reverse of wrapping it in
			// SncEncodedQuery.
			dto.setEncodedQuery(form.getRawSncEncodedQuery());
			dto.setDeleteStrategy(form.getDeleteType());
			// Column identifiers become ColumnDtos that carry only prefix and sys id.
			dto.setColumns(columnIdentifierSetToColumnDto(form.getToSynchronize()));
			dto.setColumnsToExclude(columnIdentifierSetToColumnDto(form.getToExclude()));
			dto.setAllowInheritedColumns(form.isIncludeInheritedColumns());
			dto.setAutoSchemaUpdate(form.getAutoSchemaUpdate());
			dto.setReferenceFieldType(form.getReferenceFieldType());
			dto.setActive(form.isEnabled());
			dto.setLocalDir(form.getLocalDir());
			dto.setFormat(form.getFormat());
			dto.setRotation(form.getRotation());
			dto.setRetentionPeriod(form.getRetentionPeriod());
			dto.setMirrorDbId(form.getMirrorDbId());
			dto.setMirrorFsId(form.getMirrorFsId());
			dto.setTags(form.getTags());
		}
	}

	/**
	 * Like the create-request mapping, but local directory and rotation are not copied, and the
	 * reference field type is not defaulted.
	 */
	public SynchronizationSettingsForm existingSyncDtoToSynchronizationSettingsForm(ExistingSynchronizationDto dto) {
		SynchronizationSettingsForm form = new SynchronizationSettingsForm();

		if (dto != null) {
			form.setSynchronizationName(dto.getName());
			form.setMirrorTableName(dto.getMirrorTable());
			form.setSynchronizationType(dto.getSynchronizationType());
			form.setMasterTable(dto.getMasterTable());
			form.setSncEncodedQuery(new SncEncodedQuery(dto.getEncodedQuery()));
			form.setDeleteType(dto.getDeleteStrategy());
			form.setToSynchronizeFromSet(columnDtosAsColumnIdentifierSet(dto.getColumns()));
			form.setToExcludeFromSet(columnDtosAsColumnIdentifierSet(dto.getColumnsToExclude()));
			form.setIncludeInheritedColumns(dto.isAllowInheritedColumns());
			form.setAutoSchemaUpdate(dto.getAutoSchemaUpdate());
			form.setReferenceFieldType(dto.getReferenceFieldType());
			form.setEnabled(dto.isActive());
			form.setRetentionPeriod(dto.getRetentionPeriod());
			form.setFormat(dto.getFormat());
			form.setMirrorDbId(dto.getMirrorDbId());
			form.setMirrorFsId(dto.getMirrorFsId());
			if (form.getMirrorDbPriorityId() == null) {
				form.setMirrorDbOrFsId(mirrorDatabases.findPrimaryEndpointInfo());
			}
			form.setTags(getTagEntities(dto.getTags()));
		}

		return form;
	}

	/**
	 * A null list gives an empty set. Each column contributes its sys id and prefix, in that
	 * constructor order.
	 */
	private ColumnIdentifierSet columnDtosAsColumnIdentifierSet(List<ColumnDto> dtoList) {
		ColumnIdentifierSet set = new ColumnIdentifierSet();

		if (dtoList != null) {
			for (ColumnDto columnDto : dtoList) {
				set.add(new ColumnIdentifier(columnDto.getSysId(), columnDto.getPrefix()));
			}
		}

		return set;
	}

	/**
	 * The ColumnDto constructor takes the prefix first, null in the middle and the sys id last.
	 * For example, an identifier with prefix "t" and sys id "abc" becomes new ColumnDto("t", null,
	 * "abc").
	 */
	private List<ColumnDto> columnIdentifierSetToColumnDto(ColumnIdentifierSet columnIdentifierSet) {
		List<ColumnDto> dtos = new ArrayList<>();

		if (columnIdentifierSet != null) {
			for (ColumnIdentifier columnIdentifier : columnIdentifierSet) {
				dtos.add(new ColumnDto(columnIdentifier.getTablePrefix(), null, columnIdentifier.getColumnSysId()));
			}
		}
		return dtos;
	}

	/**
	 * Sets exactly one object-name field, chosen by entity type. A null or unmatched type sets
	 * none, but the data format is still copied.
	 */
	public void createFormToNewSyncDto(CreateSynchronizationForm form, NewSynchronizationDto dto) {
		if (form != null && dto != null) {
			if (SnowEntityDefinitionType.TABLE == form.getEntityType()) {
				dto.setTable(form.getSelectedObject());
			} else if (SnowEntityDefinitionType.VIEW == form.getEntityType()) {
				dto.setView(form.getSelectedObject());
			} else if (SnowEntityDefinitionType.ATTACHMENT == form.getEntityType()) {
				dto.setAttachment(form.getSelectedObject());
			} else if (SnowEntityDefinitionType.BACKUP == form.getEntityType()) {
				dto.setBackup(form.getSelectedObject());
			} else if (SnowEntityDefinitionType.BACKUP_ATTACHMENT == form.getEntityType()) {
				dto.setBackupAttachment(form.getSelectedObject());
			} else if (SnowEntityDefinitionType.ARCHIVE == form.getEntityType()) {
				dto.setArchive(form.getSelectedObject());
			} else if (SnowEntityDefinitionType.ARCHIVE_ATTACHMENT == form.getEntityType()) {
				dto.setArchiveAttachment(form.getSelectedObject());
			}

			dto.setDataFormat(DataFormatDto.from(form.getDataFormat()));
		}
	}

	/**
	 * Maps one run log entry to a run DTO. A null entity yields an empty DTO.
	 */
	public SynchronizationRunDto activityLogToSyncRunDto(ActivityLogEntity entity) {
		SynchronizationRunDto dto = new SynchronizationRunDto();

		if (entity != null) {
			dto.setId(entity.getEntityId());

			// The synchronization id is filled only when the log entry is linked to a
			// synchronization.
			if (entity.getSynchronization() != null) {
				dto.setSynchronizationId(entity.getSynchronization().getEntityId());
			}

			dto.setScheduledStart(entity.getScheduledStart());
			dto.setStart(entity.getStartDate());
			dto.setEnd(entity.getEndDate());
			dto.setStartedBy(entity.getStartedBy());
			dto.setInserted(entity.getInsertedCount());
			dto.setUpdated(entity.getUpdatedCount());
			dto.setDeleted(entity.getDeletedCount());

			// The log and URL converters receive the whole log entity, with the DTO's current
			// value as their fallback.
			dto.setLog(activityLogFileCustomConverter.convert(entity, dto.getLog()));

			dto.setStatus(entity.getStatus());

			dto.setUrl(activityLogURLCustomConverter.convert(entity, dto.getUrl()));
		}

		return dto;
	}

	/**
	 * Builds the full definition of a synchronization for the plugin API. A null entity yields an
	 * empty DTO.
	 */
	public SynchronizationDefinitionDto syncToSyncDefinitionDto(SynchronizationEntity entity) {
		SynchronizationDefinitionDto dto = new SynchronizationDefinitionDto();

		if (entity != null) {
			dto.setId(entity.getEntityId());
			dto.setName(entity.getName());
			dto.setMirrorTable(entity.getMirrorTableName());

			// get definition object related fields
			SynchronizationDefinitionDto synchronizationDefinitionDto = dto;
			// Fills the object-type specific fields on the same DTO instance before the shared
			// fields below are added.
			fillSyncDefinitionDtoFromSyncEntity(entity, synchronizationDefinitionDto);

			// Columns are resolved for this entity alone, with the DTO's default column list as
			// the fallback argument.
			dto.setColumns(columnDtoListCustomConverter.convert(entity.getSnowObject(), dto.getColumns()));
			dto.setAllowInheritedColumns(entity.isIncludeInheritedColumns());
			// The stored auto-schema-update value is turned into a plain boolean, with the DTO's
			// default as the fallback.
			dto.setAutoSchemaUpdate(autoSchemaUpdateToBooleanConverter.convert(entity.getAutoSchemaUpdate(), dto.isAutoSchemaUpdate()));
			dto.setReferenceFieldType(entity.getReferenceFieldType());
			if (entity.getSnowObject() != null) {
				dto.setEncodedQuery(entity.getSnowObject().getRawEncodedQuery());
				// An empty raw query is reported as null. For example, "" becomes null, while a
				// non-empty query is kept as is. Without a snow object the query stays at its
				// default.
				if ("".equals(dto.getEncodedQuery())) {
					dto.setEncodedQuery(null);
				}
			}

			dto.setDeleteStrategy(entity.getDeleteType());
			dto.setActive(entity.isEnabled());
			// Uses the single-argument scheduler mapping and lists every additional scheduler,
			// whatever the API version.
			dto.setScheduler(schedulerMapper.fromEntity(entity.getIncrementalLoadScheduler()));
			entity.getAdditionalSchedulers().forEach(additionalScheduler -> dto.addAdditionalScheduler(schedulerMapper.fromEntity(additionalScheduler)));
			dto.setCreated(entity.getCreated());
			dto.setCreatedBy(entity.getCreatedBy());
		}

		return dto;
	}

	/**
	 * Only the branch matching the snow object's type runs, and a null type sets nothing. Backup
	 * types also carry a directory and retention period here, which fromEntity does not expose in
	 * this form.
	 */
	private void fillSyncDefinitionDtoFromSyncEntity(SynchronizationEntity syncEntity, SynchronizationDefinitionDto syncDto) {
		if (syncEntity.getSnowObject() != null) {

			if (SnowEntityDefinitionType.TABLE == syncEntity.getSnowObject().getType()) {
				syncDto.setTable(syncEntity.getSnowObject().getName());
			} else if (SnowEntityDefinitionType.VIEW == syncEntity.getSnowObject().getType()) {
				syncDto.setView(syncEntity.getSnowObject().getName());
				// Assumes VIEW objects are SnowViewEntity, and that backup and attachment types
				// have the classes cast to below. A mismatch throws ClassCastException.
				SnowViewEntity snowView = (SnowViewEntity) syncEntity.getSnowObject();
				syncDto.setSynchronizationType(snowView.getSynchronizationType());
				syncDto.setMasterTable(snowView.getMasterTable());
			} else if (SnowEntityDefinitionType.ATTACHMENT == syncEntity.getSnowObject().getType()) {
				syncDto.setAttachment(syncEntity.getSnowObject().getName());
				syncDto.setAttachmentDirectory(((AttachmentsSupport) syncEntity.getSnowObject()).getLocalDir());
			} else if (SnowEntityDefinitionType.BACKUP == syncEntity.getSnowObject().getType()) {
				SnowBackupEntity snowBackup = (SnowBackupEntity) syncEntity.getSnowObject();
				syncDto.setBackup(snowBackup.getName());
				syncDto.setBackupDirectory(snowBackup.getLocalDir());
				syncDto.setBackupFormat(snowBackup.getFormat());
				syncDto.setRetentionPeriod(snowBackup.getRetentionPeriod());
			} else if (SnowEntityDefinitionType.BACKUP_ATTACHMENT == syncEntity.getSnowObject().getType()) {
				SnowBackupAttachmentEntity snowBackupAttachment = (SnowBackupAttachmentEntity) syncEntity.getSnowObject();
				syncDto.setBackupAttachment(snowBackupAttachment.getName());
				syncDto.setBackupDirectory(snowBackupAttachment.getLocalDir());
				syncDto.setRetentionPeriod(snowBackupAttachment.getRetentionPeriod());
			} else if (SnowEntityDefinitionType.ARCHIVE == syncEntity.getSnowObject().getType()) {
				syncDto.setArchive(syncEntity.getSnowObject().getName());
			} else if (SnowEntityDefinitionType.ARCHIVE_ATTACHMENT == syncEntity.getSnowObject().getType()) {
				syncDto.setArchiveAttachment(syncEntity.getSnowObject().getName());
				syncDto.setAttachmentDirectory(((AttachmentsSupport) syncEntity.getSnowObject()).getLocalDir());
			}
		}
	}

	public SynchronizationBulkGetResponseDto toSynchronizationBulkGetResponseDto(List<SynchronizationEntity> syncs) {
		return toSynchronizationBulkGetResponseDto(syncs, false);
	}

	/**
	 * A null list gives a response with an empty sync list. Each entry resolves its own columns
	 * through fromEntity(sync, isV2Api).
	 */
	public SynchronizationBulkGetResponseDto toSynchronizationBulkGetResponseDto(List<SynchronizationEntity> syncs, boolean isV2Api) {
		SynchronizationBulkGetResponseDto dto = new SynchronizationBulkGetResponseDto();

		dto.setSyncs(new ArrayList<>());
		if (syncs != null) {
			for (SynchronizationEntity sync : syncs) {
				dto.getSyncs().add(fromEntity(sync, isV2Api));
			}
		}

		return dto;
	}


	/**
	 * Uses columns preloaded for the whole batch instead of resolving them per synchronization.
	 * syncsWithColumns must not be null, because it is read without a check.
	 */
	public SynchronizationBulkGetResponseDto toSynchronizationBulkGetResponseDto(SynchronizationsWithColumns syncsWithColumns, boolean isV2Api) {
		SynchronizationBulkGetResponseDto dto = new SynchronizationBulkGetResponseDto();
		// Sized to the number of synchronizations, since exactly one DTO is added for each.
		dto.setSyncs(new ArrayList<>(syncsWithColumns.syncs().size()));

		for (SynchronizationEntity sync : syncsWithColumns.syncs()) {
			List<ColumnDto> columns = columnDtoListCustomConverter.convert(sync.getSnowObject(), syncsWithColumns.columns());
			List<ColumnDto> columnsToExclude = columnsToExcludeDtoCustomConverter.convert(sync.getSnowObject(), syncsWithColumns.excludedColumns());

			dto.getSyncs().add(fromEntity(sync, isV2Api, columns, columnsToExclude));
		}

		return dto;
	}

	/**
	 * A null tag set gives an empty set. Results are collected into a Set, so tags whose DTOs are
	 * equal collapse into one.
	 */
	private Set<TagDto> getTagDtos(Set<TagEntity> tags){
		return CollectionUtils.emptyIfNull(tags).stream().map(TagDto::fromTagEntity).collect(Collectors.toSet());
	}

	/**
	 * The reverse of getTagDtos, turning tag DTOs back into entities for the settings form.
	 */
	private static Set<TagEntity> getTagEntities(Set<TagDto> tags){
		return CollectionUtils.emptyIfNull(tags).stream().map(TagDto::toTagEntity).collect(Collectors.toSet());
	}
}
