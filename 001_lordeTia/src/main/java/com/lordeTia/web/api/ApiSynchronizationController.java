/*
 * Exposes the synchronization REST API under both v1 and v2 paths. It covers creating, reading,
 * updating and deleting synchronizations, listing and running actions (single and bulk), reading
 * run history and downloading its logs, editing per-sync advanced settings and global settings,
 * exporting and importing synchronizations, and listing mirror databases. Create and update
 * requests first adjust the body for backwards compatibility, then validate, then build settings
 * and scheduler forms that the service found by `strategy` for the entity type persists. The v2
 * flag mainly switches between a list of additional schedulers and a single full-load scheduler,
 * and shapes the returned DTOs. Every create, update, delete and import ends by running the snc
 * plugin executor on the `SYNCHRONIZATION_DEFINITION` topic.
 */
package com.lordeTia.web.api;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.dozer.ActivityLogMapper;
import com.lordeTia.dozer.ActivityLogViewMapper;
import com.lordeTia.dozer.SchedulerMapper;
import com.lordeTia.dozer.SyncMapper;
import com.lordeTia.dto.AdvancedConfigDto;
import com.lordeTia.dto.ConfigDto;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.mirrordb.utils.MirrorDbPropertiesHelper;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.ActivityLogDoesNotBelongToTheSynchronizationException;
import com.lordeTia.service.ActivityLogNotFoundException;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.audit.sync.AuditSyncUpdatedEventCallback;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.export.ImportException;
import com.lordeTia.service.export.ImportExportService;
import com.lordeTia.service.export.ImportSettings;
import com.lordeTia.service.export.duplication.DuplicationResolutionType;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTableProvider;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.logger.DownloadableLogContent;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationNotFoundException;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.service.synchronization.SynchronizationsWithColumns;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.service.synchronization.action.impl.CancelSynchronizationsResult;
import com.lordeTia.service.synchronization.action.impl.CleanAndSynchronizeResult;
import com.lordeTia.service.synchronization.action.impl.DifferentialSynchronizationResult;
import com.lordeTia.service.synchronization.action.impl.ResumeLastsSyncResult;
import com.lordeTia.service.synchronization.action.impl.RunSynchronizationsResult;
import com.lordeTia.service.synchronization.action.impl.SyncFromResult;
import com.lordeTia.service.synchronization.action.impl.consistencycheck.ConsistencyCheckResult;
import com.lordeTia.service.synchronization.action.impl.displayvalues.SyncDisplayValuesResult;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.web.api.dto.DataFormatDto;
import com.lordeTia.web.api.dto.ErrorsValidationsDto;
import com.lordeTia.web.api.dto.ExistingSynchronizationDto;
import com.lordeTia.web.api.dto.GetAdvancedSettingsDto;
import com.lordeTia.web.api.dto.GetSettingsDto;
import com.lordeTia.web.api.dto.HistoryDto;
import com.lordeTia.web.api.dto.ImportDto;
import com.lordeTia.web.api.dto.MirrorDbDto;
import com.lordeTia.web.api.dto.MirrorDbGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationActionDto;
import com.lordeTia.web.api.dto.SynchronizationActionGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationActionPostRequestDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostRequestDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostResponseForCancelSynchronizeDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostResponseForDiffSyncDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostResponseForSynchronizeDto;
import com.lordeTia.web.api.dto.SynchronizationBulkDeleteRequestDto;
import com.lordeTia.web.api.dto.SynchronizationBulkGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationCreateRequestDto;
import com.lordeTia.web.api.dto.SynchronizationGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationHistoryBulkGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationHistoryGetResponseDto;
import com.lordeTia.web.api.dto.SynchronizationStatusDto;
import com.lordeTia.web.api.dto.SynchronizationStatusNullIgnoringDto;
import com.lordeTia.web.api.dto.SynchronizationStatusTypeDto;
import com.lordeTia.web.api.dto.SynchronizationUpdateResponseDto;
import com.lordeTia.web.api.dto.UpdateSettingsDto;
import com.lordeTia.web.api.dto.UpdateSynchronizationRequestDto;
import com.lordeTia.web.api.dto.UpdateSynchronizationSettingsDto;
import com.lordeTia.web.api.sync.advancedSettings.AdvancedSettings;
import com.lordeTia.web.api.sync.advancedSettings.AdvancedSettingsVisibility;
import com.lordeTia.web.synchronization.form.AdvancedSettingsForm;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApiSynchronizationController extends AbstractApiController {

  private static final Logger logger = LoggerFactory.getLogger(
      ApiSynchronizationController.class);

  @Autowired
  private SynchronizationService synchronizationService;

  @Autowired
  private SynchronizationActionService synchronizationActionService;

  /**
   * Resolves the `SynchronizationSettingsService` implementation for a given entity type; create
   * and update both look up their settings service through it.
   */
  @Autowired
  @Qualifier("servletContextStrategy")
  private Strategy strategy;

  @Autowired
  private SynchronizationViewService synchronizationViewService;

  @Autowired
  private SchedulerService schedulerService;

  @Autowired
  private ActivityLogService activityLogService;

  @Autowired
  private MirrorLoggerService mirrorLoggerService;

  @Autowired
  private SncPluginExecutor sncPluginExecutor;

  /**
   * Supplies the value handed to `updateSynchronizationSettings` for the current sync during an
   * update.
   */
  @Autowired
  private CleanAndSyncToTmpTableProvider cleanAndSyncToTmpTableSystemProvider;

  /**
   * Wraps the whole update request, so the update work runs inside its `run` call and its return
   * value becomes the HTTP response.
   */
  @Autowired
  private AuditSyncUpdatedEventCallback auditSyncUpdatedEventCallback;

  @Autowired
  private ImportExportService importExportService;

  /**
   * Fills in column sys ids on the request from the chosen snow object before the request is
   * mapped to settings forms.
   */
  @Autowired
  private ApiRequestPreProcessor apiRequestPreProcessor;

  @Autowired
  private ConfigService configService;

  @Autowired
  private PropertyChangeHandler propertyChangeHandler;

  @Autowired
  private PasswordEncryptor passwordEncryptor;

  @Autowired
  private AdvancedSettings advancedSettings;

  @Autowired
  private SyncMapper syncMapper;

  @Autowired
  private ActivityLogMapper activityLogMapper;

  @Autowired
  private ActivityLogViewMapper activityLogViewMapper;

  @Autowired
  private SchedulerMapper schedulerMapper;

  @Autowired
  private MirrorDbService mirrorDbService;

  @Autowired
  private MirrorDatabases mirrorDatabases;

  @Autowired
  private MirrorDbDao mirrorDbDao;

  /**
   * Guards sensitive operations with a token: editing a sync, and clean-and-archive for one sync
   * or many.
   */
  @Autowired
  private SafeGuard safeGuard;

  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/{id}")
  @ResponseBody
  public SynchronizationGetResponseDto getSynchronization(@PathVariable String apiVersion,
      @PathVariable Long id) {
    return getSynchronizationInternal(id, isV2Api(apiVersion));
  }

  /**
   * Loads the sync with its details and its view row. When there is no view row or no last log,
   * the status is reported as `NEW_SYNCHRONIZATION` in a null-ignoring status DTO. Otherwise the
   * status is mapped from the view. Create uses this method to build its response.
   */
  SynchronizationGetResponseDto getSynchronizationInternal(Long id, boolean isV2Api) {
    SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(id);
    // The view is looked up by the loaded entity's id rather than the path id, so `sync` must be
    // non-null here.
    SynchronizationViewEntity syncView = synchronizationViewService.findById(sync.getEntityId());

    SynchronizationStatusDto statusDto;
    // A sync that has never run has no last log; both this case and a missing view row fall into
    // the new-synchronization branch.
    if (syncView == null || syncView.getLastLog() == null) {
      statusDto = new SynchronizationStatusNullIgnoringDto();
      statusDto.setStatus(SynchronizationStatusTypeDto.NEW_SYNCHRONIZATION);
    } else {
      statusDto = syncMapper.syncViewToSynchronizationStatusDto(syncView);
    }

    SynchronizationGetResponseDto respBody = new SynchronizationGetResponseDto();
    respBody.setSync(syncMapper.fromEntity(sync, isV2Api));
    respBody.setStatus(statusDto);

    return respBody;
  }

  @GetMapping("/api/{apiVersion:v1|v2}/synchronization")
  @ResponseBody
  public SynchronizationBulkGetResponseDto getSynchronizations(@PathVariable String apiVersion) {
    SynchronizationsWithColumns syncs = synchronizationService.findAllWithColumns();
    return syncMapper.toSynchronizationBulkGetResponseDto(syncs, isV2Api(apiVersion));
  }

  /**
   * `deleteTables` is optional and falls back to false when absent. The plugin executor is
   * notified after the delete, using the same id.
   */
  @DeleteMapping("/api/{apiVersion:v1|v2}/synchronization/{id}")
  @ResponseBody
  public void deleteSynchronization(@PathVariable Long id,
      @RequestParam(required = false, value = "deleteTables") boolean delete) {
    synchronizationActionService.deleteSynchronization(id, delete);
    sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, id);
  }


  @PostMapping("/api/{apiVersion:v1|v2}/synchronization")
  @ResponseBody
  public Object createSynchronization(@PathVariable String apiVersion,
      @RequestBody SynchronizationCreateRequestDto reqBody,
      BindingResult errors,
      HttpServletResponse response) {
    return createSynchronizationInternal(reqBody, errors, response, isV2Api(apiVersion));
  }

  /**
   * Create pipeline: adjust the body for compatibility, validate the main body and its schedulers,
   * build the create form from whichever object field is set, map settings and schedulers, persist
   * through the type-specific settings service, notify plugins, optionally run once, and return
   * the freshly loaded sync. On validation errors it returns the error DTO with status 400 and
   * nothing is persisted.
   */
  Object createSynchronizationInternal(SynchronizationCreateRequestDto reqBody,
      BindingResult errors,
      HttpServletResponse response, boolean isV2Api) {

    // Runs before validation, so the validators see the body as adjusted against all known mirror
    // database infos.
    reqBody.getSync().ensureBackwardsCompatibility(mirrorDatabases.getAllMirrorDbInfos());

    ErrorsValidationsDto validationResult = apiInputValidator.validate(
        "restCreateSynchronizationValidator", reqBody, errors);

    // v2 validates each entry of `additionalSchedulers`, with a null list treated as empty. v1
    // validates only the single `fullLoadScheduler`, and only when it is present. Each scheduler
    // gets its own fresh `MapBindingResult`, and its errors are merged into `validationResult`.
    if (isV2Api) {
      ListUtils.emptyIfNull(reqBody.getSync().getAdditionalSchedulers())
          .forEach(additionalScheduler -> {
            ErrorsValidationsDto additionalSchedulersValidationResult = apiInputValidator.validate(
                "restCreateSynchronizationAdditionalSchedulerFormValidator", additionalScheduler,
                new MapBindingResult(new HashMap<>(), "additionalSchedulerBiddingResult"));
            validationResult.getErrors().addAll(additionalSchedulersValidationResult.getErrors());
          });
    } else if (reqBody.getSync().getFullLoadScheduler() != null) {
      ErrorsValidationsDto fullSchedulerValidationResult = apiInputValidator.validate(
          "restCreateSynchronizationAdditionalSchedulerFormValidator",
          reqBody.getSync().getFullLoadScheduler(),
          new MapBindingResult(new HashMap<>(), "additionalSchedulerBiddingResult"));
      validationResult.getErrors().addAll(fullSchedulerValidationResult.getErrors());
    }

    // The request is rejected with 400 when the main binding result or any scheduler validation has
    // errors. The body carries the collected validation messages.
    if (errors.hasErrors() || !validationResult.getErrors().isEmpty()) {
      return responseWithValidationErrors(response, validationResult);
    }

    // The blocks below are independent `if`s, not an else chain. When the request sets more than
    // one object field, the later block overwrites the earlier settings. The order is table, view,
    // attachment, backup, backup attachment, archive, archive attachment.
    CreateSynchronizationForm createForm = new CreateSynchronizationForm();

    if (reqBody.getSync().getTable() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.TABLE);
      createForm.setWorkflow(Workflow.REPLICATION);
      createForm.setDataFormat(DataFormat.DATABASE_TABLE);
      createForm.setSelectedObject(reqBody.getSync().getTable());
    }

    if (reqBody.getSync().getView() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.VIEW);
      createForm.setWorkflow(Workflow.REPLICATION);
      createForm.setDataFormat(DataFormat.DATABASE_TABLE);
      createForm.setSelectedObject(reqBody.getSync().getView());
    }

    if (reqBody.getSync().getAttachment() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.ATTACHMENT);
      createForm.setWorkflow(Workflow.REPLICATION);
      createForm.setDataFormat(DataFormat.FILES);
      createForm.setSelectedObject(reqBody.getSync().getAttachment());
    }

    // Backup chooses its package format from the request. XML gives `XML_FILES_PACKAGE`, CSV gives
    // `CSV_FILES_PACKAGE`, and any other value, null included, throws `LordeTiaException` before
    // anything is saved.
    if (reqBody.getSync().getBackup() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.BACKUP);
      createForm.setWorkflow(Workflow.BACKUP);
      if (reqBody.getSync().getFormat() == BackupFormat.XML) {
        createForm.setDataFormat(DataFormat.XML_FILES_PACKAGE);
      } else if (reqBody.getSync().getFormat() == BackupFormat.CSV) {
        createForm.setDataFormat(DataFormat.CSV_FILES_PACKAGE);
      } else {
        throw new LordeTiaException("Illegal backup file format: " + reqBody.getSync().getFormat());
      }
      createForm.setSelectedObject(reqBody.getSync().getBackup());
    }

    if (reqBody.getSync().getBackupAttachment() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.BACKUP_ATTACHMENT);
      createForm.setWorkflow(Workflow.BACKUP);
      createForm.setDataFormat(DataFormat.FILES_PACKAGE);
      createForm.setSelectedObject(reqBody.getSync().getBackupAttachment());
    }

    if (reqBody.getSync().getArchive() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.ARCHIVE);
      createForm.setWorkflow(Workflow.ARCHIVE);
      createForm.setDataFormat(DataFormat.DATABASE_TABLE);
      createForm.setSelectedObject(reqBody.getSync().getArchive());
    }

    if (reqBody.getSync().getArchiveAttachment() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.ARCHIVE_ATTACHMENT);
      createForm.setWorkflow(Workflow.ARCHIVE);
      createForm.setDataFormat(DataFormat.FILES);
      createForm.setSelectedObject(reqBody.getSync().getArchiveAttachment());
    }

    // The mirror database id is copied as given; the compatibility step above may already have
    // filled it in.
    createForm.setMirrorDbId(reqBody.getSync().getMirrorDbId());

    if (reqBody.getSync().getArchiveAttachment() != null) {
      createForm.setEntityType(SnowEntityDefinitionType.ARCHIVE_ATTACHMENT);
      createForm.setSelectedObject(reqBody.getSync().getArchiveAttachment());
    }

    // This runs after all type branches, so the format the form finally carries comes from the
    // request's own data format field through `DataFormatDto.toDataFormat`.
    createForm.setDataFormat(DataFormatDto.toDataFormat(reqBody.getSync().getDataFormat()));

    // Needs `createForm` already populated with entity type and selected object, which is why it
    // comes after the type branches.
    apiRequestPreProcessor.fillInSysIdsOfColumns(reqBody, createForm);

    SynchronizationSettingsForm settingsForm =
        syncMapper.newSyncDtoToSynchronizationSettingsForm(
            reqBody.getSync());
    // The `active` flag of the request becomes the `enabled` setting of the new sync.
    settingsForm.setEnabled(reqBody.getSync().isActive());

    SchedulerForm incrementalLoadForm =
        schedulerMapper.schedulerDtoToForm(reqBody.getSync().getScheduler());

    // Both versions build a list of additional scheduler forms. v2 maps every
    // `additionalSchedulers` entry, v1 adds at most the one `fullLoadScheduler`. Without any, the
    // list stays empty.
    List<SchedulerForm> additionalSchedulerForms = new ArrayList<>();
    if (isV2Api) {
      ListUtils.emptyIfNull(reqBody.getSync().getAdditionalSchedulers())
          .forEach(additionalScheduler -> additionalSchedulerForms.add(
              schedulerMapper.schedulerDtoToForm(additionalScheduler)));
    } else if (reqBody.getSync().getFullLoadScheduler() != null) {
      additionalSchedulerForms.add(
          schedulerMapper.schedulerDtoToForm(reqBody.getSync().getFullLoadScheduler()));
    }

    // `ProvideDefaultValues.NO` means the schedulers are taken as mapped from the request; the
    // request's scheduler priority is passed through as given.
    SchedulersForm schedulersForm = new SchedulersForm(incrementalLoadForm,
        additionalSchedulerForms, SchedulersForm.ProvideDefaultValues.NO,
        reqBody.getSync().getSchedulerPriority());

    // The settings service is chosen by the entity type set above. If no object field was set, the
    // type stays unset on the form.
    SynchronizationSettingsService syncSettingsSvc = strategy.find(createForm.getEntityType(),
        SynchronizationSettingsService.class);

    // Persists the new sync and returns its id. A fresh, empty `ColumnMappings` is passed in.
    Long id = syncSettingsSvc.createSynchronizationSettings(createForm, settingsForm,
        schedulersForm, new ColumnMappings());

    // Plugins are notified before the optional first run, so the definition event comes first even
    // when the sync starts at once.
    sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, id);

    if (reqBody.getSync().isRunImmediately()) {
      logger.info("[syncId={}] Launching initial synchronization.", id);
      synchronizationActionService.runSynchronization(id);
    }

    // The response is reloaded from storage, so it shows the saved state and a
    // `NEW_SYNCHRONIZATION` status unless a log already exists.
    return getSynchronizationInternal(id, isV2Api);
  }

  /**
   * Sets HTTP 400 directly on the servlet response and returns the validation DTO as the body;
   * callers return this object unchanged.
   */
  private Object responseWithValidationErrors(HttpServletResponse response,
      ErrorsValidationsDto validationResult) {
    response.setStatus(HttpStatus.BAD_REQUEST.value());
    return validationResult;
  }

  @PutMapping("/api/{apiVersion:v1|v2}/synchronization/{id}")
  @ResponseBody
  public Object updateSynchronization(@PathVariable String apiVersion,
      @PathVariable Long id, @RequestBody UpdateSynchronizationRequestDto reqBody,
      BindingResult errors, HttpServletResponse response) {
    return auditSyncUpdatedEventCallback.run(id, () ->
        updateSynchronizationInternal(id, reqBody, errors, response, isV2Api(apiVersion)));
  }

  /**
   * Checks that the path id equals the body's sync id, adjusts the body against the stored sync,
   * and validates it and its schedulers the same way as create. Only then does it run the write
   * under the safeguard's `SYNCHRONIZATION_EDIT` token. Validation failures return 400 without
   * entering the safeguard.
   */
  Object updateSynchronizationInternal(Long id, UpdateSynchronizationRequestDto reqBody,
      BindingResult errors, HttpServletResponse response, boolean isV2Api) {

    SynchronizationEntity currentSync = synchronizationService.findById(id);

    // When the body has no sync, -1 is compared instead, so the check fails. For example, URL id 5
    // with body id 7 fails with "ID in URL does not match id in request body." through Spring's
    // `Assert`.
    Assert.isTrue(Objects.equals(id,
        (reqBody.getSync() != null ? reqBody.getSync().getId() : -1L)),
        "ID in URL does not match id in request body.");

    // Unlike create, compatibility here uses the stored sync's reference field type, mirror
    // database id and mirror file system id, so omitted values can be derived from the existing
    // sync.
    reqBody.getSync().ensureBackwardsCompatibility(currentSync.getReferenceFieldType(),
        currentSync.getMirrorDbId(), currentSync.getMirrorFsId(), mirrorDatabases.getAllMirrorDbInfos());

    ErrorsValidationsDto validationResult = apiInputValidator.validate(
        "restUpdateSynchronizationValidator", reqBody, errors);

    if (isV2Api) {
      ListUtils.emptyIfNull(reqBody.getSync().getAdditionalSchedulers())
          .forEach(additionalScheduler -> {
            ErrorsValidationsDto additionalSchedulersValidationResult = apiInputValidator.validate(
                "restUpdateSynchronizationAdditionalSchedulerFormValidator", additionalScheduler,
                new MapBindingResult(new HashMap<>(), "additionalSchedulerBiddingResult"));
            validationResult.getErrors().addAll(additionalSchedulersValidationResult.getErrors());
          });
    } else if (reqBody.getSync().getFullLoadScheduler() != null) {
      ErrorsValidationsDto fullSchedulerValidationResult = apiInputValidator.validate(
          "restUpdateSynchronizationAdditionalSchedulerFormValidator",
          reqBody.getSync().getFullLoadScheduler(),
          new MapBindingResult(new HashMap<>(), "additionalSchedulerBiddingResult"));
      validationResult.getErrors().addAll(fullSchedulerValidationResult.getErrors());
    }

    if (errors.hasErrors() || !validationResult.getErrors().isEmpty()) {
      return responseWithValidationErrors(response, validationResult);
    }

    // `query` returns the supplier's result, so the response body is the
    // `SynchronizationUpdateResponseDto` built by the private overload.
    return safeGuard.with(currentSync, SafeGuardToken.SYNCHRONIZATION_EDIT)
        .query(() -> updateSynchronizationInternal(id, reqBody, isV2Api, currentSync));
  }

  /**
   * Performs the actual update. It derives the type, fills column sys ids from the stored snow
   * object, maps the settings (keeping the stored rotation), toggles activation if it changed,
   * saves the settings, reconfigures the schedulers, notifies plugins, and returns the reloaded
   * sync with the table-cleared flag.
   */
  private SynchronizationUpdateResponseDto updateSynchronizationInternal(Long id,
      UpdateSynchronizationRequestDto reqBody, boolean isV2Api,
      SynchronizationEntity currentSync) {

    // This is an else-if chain, so the first non-null object field wins: table, then view,
    // attachment, backup, backup attachment, archive, archive attachment. Create lets the last one
    // win instead.
    SnowEntityDefinitionType type = null;
    if (reqBody.getSync().getTable() != null) {
      type = SnowEntityDefinitionType.TABLE;
    } else if (reqBody.getSync().getView() != null) {
      type = SnowEntityDefinitionType.VIEW;
    } else if (reqBody.getSync().getAttachment() != null) {
      type = SnowEntityDefinitionType.ATTACHMENT;
    } else if (reqBody.getSync().getBackup() != null) {
      type = SnowEntityDefinitionType.BACKUP;
    } else if (reqBody.getSync().getBackupAttachment() != null) {
      type = SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    } else if (reqBody.getSync().getArchive() != null) {
      type = SnowEntityDefinitionType.ARCHIVE;
    } else if (reqBody.getSync().getArchiveAttachment() != null) {
      type = SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }

    // Sys ids are resolved against the stored sync's snow object type and name, not against the
    // object named in the request.
    apiRequestPreProcessor.fillInSysIdsOfColumns(reqBody,
        currentSync.getSnowObject().getType(), currentSync.getSnowObject().getName());

    SynchronizationSettingsForm settingsForm =
        syncMapper.existingSyncDtoToSynchronizationSettingsForm(
            reqBody.getSync());
    // Rotation always comes from the stored sync, overriding whatever the mapper produced from the
    // request.
    settingsForm.setRotation(currentSync.getRotation());

    SchedulerForm incrementalSchedulerForm =
        schedulerMapper.schedulerDtoToForm(reqBody.getSync().getScheduler());

    // The three outcomes differ. v2 without `additionalSchedulers` gives an empty list, v2 with
    // entries gives the mapped list, and v1 with a full-load scheduler gives a one-element list.
    // v1 without one leaves the value null, and the null is passed on to `SchedulersForm`.
    List<SchedulerForm> additionalSchedulerForms = null;
    if (isV2Api) {
      additionalSchedulerForms = new ArrayList<>();
      if (reqBody.getSync().getAdditionalSchedulers() != null) {
        additionalSchedulerForms =
            reqBody.getSync().getAdditionalSchedulers().stream()
            .map(additionalScheduler -> schedulerMapper.schedulerDtoToForm(additionalScheduler))
            .toList();
      }
    } else if (reqBody.getSync().getFullLoadScheduler() != null) {
      additionalSchedulerForms = List.of(
          schedulerMapper.schedulerDtoToForm(reqBody.getSync().getFullLoadScheduler()));
    }

    SynchronizationSettingsService syncSettingsSvc =
        strategy.find(type, SynchronizationSettingsService.class);

    // Activation is changed only when the stored enabled flag differs from the request's `active`.
    // `nullSafeEquals` compares the two values without failing when either is null. It runs before
    // settings are saved.
    if (!ObjectUtils.nullSafeEquals(currentSync.isEnabled(), reqBody.getSync().isActive())) {
      if (reqBody.getSync().isActive()) {
        synchronizationActionService.activateSynchronization(id);
      } else {
        synchronizationActionService.deactivateSynchronizations(id);
      }
    }

    // Returns whether the sync's table was cleared as part of the settings change; this flag is
    // echoed to the client in the response.
    boolean syncTableCleared = syncSettingsSvc.updateSynchronizationSettings(id, settingsForm,
        cleanAndSyncToTmpTableSystemProvider.get(currentSync));

    // Schedulers are reconfigured for this one sync id with the forms built above and the
    // request's priority.
    schedulerService.configureScheduler(Collections.singletonList(id), new SchedulersForm(
        incrementalSchedulerForm, additionalSchedulerForms, SchedulersForm.ProvideDefaultValues.NO,
        reqBody.getSync().getSchedulerPriority()));

    // Reloaded after all writes, so the response reflects activation, settings and scheduler
    // changes.
    SynchronizationEntity synchronizationEntity =
        synchronizationService.findSynchronizationWithDetails(id);
    ExistingSynchronizationDto updatedSync = syncMapper.fromEntity(synchronizationEntity, isV2Api);

    sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, id);

    return new SynchronizationUpdateResponseDto(updatedSync, syncTableCleared);
  }

  /**
   * Updates per-sync advanced settings. Two forms are loaded from the database, and the request is
   * applied to only one of them, so comparing the two shows exactly which fields the request
   * changes. Changes to fields not visible for this sync's mirror configuration are rejected. The
   * edited form is then validated and persisted only if no errors are found.
   */
  @PutMapping("/api/{apiVersion:v1|v2}/synchronization/{id}/advancedSettings")
  public void updateSynchronizationAdvancedSettings(@PathVariable String apiVersion,
      @PathVariable Long id, @RequestBody UpdateSynchronizationSettingsDto req) {
    logger.info("API received a request to update advanced settings of sync id = {}.", id);

    SynchronizationEntity sync = advancedSettings.init(id);

    // `current` stays as stored and serves as the baseline for detecting which fields the request
    // touched.
    AdvancedSettingsForm current = new AdvancedSettingsForm();
    advancedSettings.loadFromDb(sync, current);
    AdvancedSettingsForm form = new AdvancedSettingsForm();
    advancedSettings.loadFromDb(sync, form);
    req.applyTo(form);

    MirrorDbConfiguration mirrorDbConfiguration =
        mirrorDatabases.findBySyncId(id).getMirrorDbConfiguration();
    // Whether the mirror configuration uses a database decides which validation rules apply to the
    // form.
    boolean usesDb = mirrorDbConfiguration.usesDatabase();

    // Check that the advanced settings have no hidden fields being modified.
    List<String> notModifiable = new AdvancedSettingsVisibility(mirrorDbConfiguration, sync)
        .findRequestedChangesOfInvisibleFields(form, current);
    if (!notModifiable.isEmpty()) {
      logger.info("Failed to update advanced settings of sync id = {}: "
          + "these settings cannot be modified for this synchronization: {}.",
          id, notModifiable);
      throw new InvalidAdvancedSettingsException("These settings cannot be modified for this "
          + "synchronization: " + String.join(", ", notModifiable) + ".");
    }

    MapBindingResult bindingResult =
        new MapBindingResult(new HashMap<>(), "api-binding-result");
    advancedSettings.validate(form, bindingResult, usesDb);
    if (bindingResult.hasErrors()) {
      logger.info("Failed to update advanced settings of sync id = {}.", id);
      for (ObjectError error : bindingResult.getAllErrors()) {
        logger.info("Error: {}", error);
      }
      // Field names are de-duplicated and sorted for the message. For example, errors on fields b,
      // a, b give "Validation failed for: a, b.", while only global errors give "Validation
      // failed.".
      List<String> invalidFields = bindingResult.getFieldErrors().stream()
          .map(FieldError::getField)
          .distinct()
          .sorted()
          .toList();
      throw new InvalidAdvancedSettingsException("Validation failed"
          + (
              invalidFields.isEmpty()
                  ? "."
                  : " for: " + String.join(", ", invalidFields) + "."
          ));
    }
    // Reached only when both the visibility check and validation passed.
    advancedSettings.persist(id, form);

    logger.info("API received a request to update advanced settings of sync id = {}: finished.", id);
  }

  /**
   * Returns advanced settings as key/value pairs. The form is converted to a map with the shared
   * Jackson mapper and each value is turned into a string, with null kept as null. When
   * `propertyKey` parameters are given, only matching keys are kept. Requested keys that the form
   * lacks simply produce no entry.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/{id}/advancedSettings")
  public GetAdvancedSettingsDto getSynchronizationAdvancedSettings(@PathVariable String apiVersion,
      @PathVariable Long id,
      @RequestParam(required = false, value = "propertyKey") List<String> propertyKeys) {

    SynchronizationEntity sync = advancedSettings.init(id);
    AdvancedSettingsForm form = new AdvancedSettingsForm();
    advancedSettings.loadFromDb(sync, form);

    Map<String, Object> formAsMap = ObjectMapperFactory
        .getObjectMapper()
        .convertValue(form, Map.class);

    if (CollectionUtils.isNotEmpty(propertyKeys)) {
      // `retainAll` on the key set removes the other entries from the map itself, so the stream
      // below sees only the requested keys.
      formAsMap.keySet().retainAll(propertyKeys);
    }

    List<AdvancedConfigDto> advancedConfigPropertiesList = formAsMap.entrySet()
        .stream()
        .map(entry -> new AdvancedConfigDto(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null))
        .toList();

    return new GetAdvancedSettingsDto(advancedConfigPropertiesList);
  }

  /**
   * Chooses the allowed actions from the sync's kind, and the first matching branch decides.
   * Full-load views and backup types get all except differential synchronization. Archive
   * workflows lose differential, clean-and-synchronize, display values and consistency check.
   * Replication or backup workflows lose clean-and-archive. Anything else gets all. A backup-type
   * sync therefore takes the first branch even though its workflow also matches the third.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/{id}/action")
  public SynchronizationActionGetResponseDto listOfActions(@PathVariable String apiVersion,
      @PathVariable Long id) {

    SynchronizationEntity sync = synchronizationService.findById(id);

    SynchronizationActionGetResponseDto respBody = new SynchronizationActionGetResponseDto();

    if (sync.isFullLoadView() || sync.isBackupOrBackupAttachmentType()) {
      respBody.setActions(SynchronizationActionDto.getAllExcept(
          SynchronizationActionDto.DIFFERENTIAL_SYNCHRONIZATION));
    } else if (sync.isArchiveWorkflow()) {
      respBody.setActions(SynchronizationActionDto.getAllExcept(
          SynchronizationActionDto.DIFFERENTIAL_SYNCHRONIZATION,
          SynchronizationActionDto.CLEAN_AND_SYNCHRONIZE, SynchronizationActionDto.SYNC_DISPLAY_VALUES,
          SynchronizationActionDto.CONSISTENCY_CHECK));
    } else if (sync.getWorkflow() == Workflow.REPLICATION || sync.getWorkflow() == Workflow.BACKUP) {
      respBody.setActions(SynchronizationActionDto.getAllExcept(
          SynchronizationActionDto.CLEAN_AND_ARCHIVE));
    } else {
      respBody.setActions(SynchronizationActionDto.getAll());
    }

    return respBody;
  }

  /**
   * Runs a single action on one sync after checking it against `listOfActions` for that sync. An
   * action outside that list fails with `ActionNotRecognized` before any service call.
   */
  @PostMapping("/api/{apiVersion:v1|v2}/synchronization/{id}/action")
  public void performAction(@PathVariable String apiVersion,
      @PathVariable Long id, @RequestBody SynchronizationActionPostRequestDto requestBody) {
    logger.info("Action: {}", requestBody.getAction());
    logger.info("Sync from: {}", requestBody.getSyncFrom());

    SynchronizationActionGetResponseDto listActionsDto = listOfActions(apiVersion, id);

    if (!listActionsDto.getActions().contains(requestBody.getAction())) {
      SynchronizationEntity sync = synchronizationService.findById(id);
      ActionNotRecognized ex = new ActionNotRecognized(String.valueOf(requestBody.getAction()), sync);
      logger.info("Rejected API request: {}", ex.getMessage());
      throw ex;
    }

    switch (requestBody.getAction()) {
      case ACTIVATE:
        synchronizationActionService.activateSynchronization(id);
        break;
      case DEACTIVATE:
        synchronizationActionService.deactivateSynchronizations(id);
        break;
      case SYNCHRONIZE:
        synchronizationActionService.runSynchronization(id);
        break;
      case SYNC_FROM:
        synchronizationActionService.syncFrom(id, requestBody.getSyncFrom());
        break;
      case SYNC_DISPLAY_VALUES:
        synchronizationActionService.syncDisplayValues(id,
            SynchronizationActionService.Config.DEFAULT_CONFIG);
        break;
      case CONSISTENCY_CHECK:
        synchronizationActionService.consistencyCheck(id,
            SynchronizationActionService.Config.DEFAULT_CONFIG);
        break;
      case CLEAN_AND_ARCHIVE:
        // Clean-and-archive runs inside the safeguard with its dedicated token; the other single
        // actions call the action service directly.
        safeGuard.with(synchronizationService.findSynchronization(id))
            .withToken(SafeGuardToken.SYNCHRONIZATION_ACTION_CLEAN_ARCHIVE)
            .run(() -> synchronizationActionService.cleanAndArchive(id));
        break;
      case CLEAN_AND_SYNCHRONIZE:
        synchronizationActionService.cleanAndSynchronize(id);
        break;
      case DIFFERENTIAL_SYNCHRONIZATION:
        synchronizationActionService.differentialSynchronization(id);
        break;
      case RESUME:
        synchronizationActionService.resumeLastSync(id);
        break;
      case STOP_SYNCHRONIZATION:
        synchronizationActionService.cancelSynchronization(id);
        break;
      // Stops the running synchronization first, then deactivates it.
      case STOP_AND_DEACTIVATE:
        synchronizationActionService.cancelSynchronization(id);
        synchronizationActionService.deactivateSynchronizations(id);
        break;
      default:
        throw new LordeTiaException("Unknown action.");
    }
  }

  /**
   * Lists finished runs of one sync, newest first. No page info is set on the filter, the order is
   * by id then start date, and the descending flag is given once. Each activity log view is mapped
   * to a `HistoryDto` in the order returned.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/{id}/history")
  public SynchronizationHistoryBulkGetResponseDto historyList(@PathVariable String apiVersion,
      @PathVariable Long id) {
    SynchronizationsFilter filter = new SynchronizationsFilter();
    filter.setPageInfo(null);
    filter.setOrderBy(new String[]{"id", "startDate"});
    filter.setAscending(new Boolean[]{false});
    filter.setSynchronization(synchronizationService.findById(id));

    List<ActivityLogViewEntity> logs = activityLogService
        .getFinishedActivityLogsList(id, filter);

    List<HistoryDto> history = new ArrayList<>(logs.size());
    for (ActivityLogViewEntity log : logs) {
      history.add(activityLogViewMapper.toHistoryDto(log));
    }

    return new SynchronizationHistoryBulkGetResponseDto(history);
  }


  /**
   * Returns one history entry after three checks in order: the sync exists, the activity log
   * exists, and the log belongs to the sync. A log from another sync is rejected even when both
   * ids exist.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/{syncId}/history/{historyId}")
  public SynchronizationHistoryGetResponseDto historyList(@PathVariable String apiVersion,
      @PathVariable Long syncId, @PathVariable Long historyId) {

    SynchronizationEntity sync = synchronizationService.findById(syncId);
    if (sync == null) {
      throw new SynchronizationNotFoundException(
          "Synchronization ID=" + syncId + " not found.");
    }

    ActivityLogEntity activityLog = activityLogService.getActivityLog(historyId);
    if (activityLog == null) {
      throw new ActivityLogNotFoundException();
    }

    if (!syncId.equals(activityLog.getSynchronization().getEntityId())) {
      throw new ActivityLogDoesNotBelongToTheSynchronizationException();
    }

    HistoryDto history = activityLogMapper.toHistoryDto(activityLog);

    return new SynchronizationHistoryGetResponseDto(history);
  }

  /**
   * Streams a run's log file to the client in 2048-byte chunks after checking that the log exists
   * and belongs to the sync. Here the sync itself is not looked up first. The Content-length
   * header is set only when the size is known. An `IOException` while reading or writing becomes a
   * `LordeTiaException` carrying the "activity log file does not exist" message key.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/{syncId}/history/{historyId}/log")
  public void historyLog(@PathVariable String apiVersion,
      @PathVariable Long syncId, @PathVariable Long historyId, HttpServletResponse response) {
    final ActivityLogEntity activityLog = activityLogService.getActivityLog(historyId);
    if (activityLog == null) {
      throw new ActivityLogNotFoundException();
    }
    if (!syncId.equals(activityLog.getSynchronization().getEntityId())) {
      throw new ActivityLogDoesNotBelongToTheSynchronizationException();
    }
    final DownloadableLogContent downloadableLogContent =
        mirrorLoggerService.getDownloadableLogContent(activityLog);
    if (downloadableLogContent.getSize() != null) {
      response.setHeader("Content-length", downloadableLogContent.getSize().toString());
    }
    byte[] bytes = new byte[2048];
    int read;
    try (InputStream is = downloadableLogContent.getInputStream()) {
      OutputStream os = response.getOutputStream();
      while ((read = is.read(bytes)) != -1) {
        os.write(bytes, 0, read);
      }
      os.flush();
      os.close();
    } catch (IOException e) {
      throw new LordeTiaException(ResolvableMessageContext.of(
          "error.synchronization.activityLog.file.not.exist"));
    }
  }

  /**
   * Both flags default to false; the ids and flags are passed to the action service as they are.
   */
  @DeleteMapping("/api/{apiVersion:v1|v2}/synchronization")
  public void bulkDelete(@PathVariable String apiVersion,
      @RequestBody SynchronizationBulkDeleteRequestDto reqBody,
      @RequestParam(required = false, value = "deleteTables", defaultValue = "false") boolean delete,
      @RequestParam(required = false, value = "ignoreMissing", defaultValue = "false") boolean ignoreMissing) {
    synchronizationActionService.deleteSynchronizations(reqBody.getIds(), delete, ignoreMissing);
  }

  /**
   * Fixed list of nine actions offered for bulk use, independent of any particular sync.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/action")
  public SynchronizationBulkActionGetResponseDto bulkListOfActions(
      @PathVariable String apiVersion) {
    List<SynchronizationActionDto> actions = new ArrayList<>();
    actions.add(SynchronizationActionDto.ACTIVATE);
    actions.add(SynchronizationActionDto.DEACTIVATE);
    actions.add(SynchronizationActionDto.SYNCHRONIZE);
    actions.add(SynchronizationActionDto.CLEAN_AND_ARCHIVE);
    actions.add(SynchronizationActionDto.CLEAN_AND_SYNCHRONIZE);
    actions.add(SynchronizationActionDto.DIFFERENTIAL_SYNCHRONIZATION);
    actions.add(SynchronizationActionDto.SYNC_FROM);
    actions.add(SynchronizationActionDto.STOP_SYNCHRONIZATION);
    actions.add(SynchronizationActionDto.STOP_AND_DEACTIVATE);
    return new SynchronizationBulkActionGetResponseDto(actions);
  }

  /**
   * Dispatches a bulk action over the request's ids. Activate and deactivate answer with an empty
   * 200. The other actions answer with a DTO built from the service's per-action result.
   * Clean-and-archive runs under the multi-sync safeguard token. Stop-and-deactivate first
   * cancels, then deactivates, and reports the cancel result.
   */
  @PostMapping("/api/{apiVersion:v1|v2}/synchronization/action")
  public Object performBulkAction(@PathVariable String apiVersion,
      @RequestBody SynchronizationBulkActionPostRequestDto reqBody) {
    logger.info("Performing bulk action: apiVersion={}, action={}", apiVersion, reqBody.getAction());

    return switch (reqBody.getAction()) {
      case ACTIVATE -> {
        synchronizationActionService.activateSynchronizations(reqBody.getIds());
        yield ResponseEntity.ok().build();
      }
      case DEACTIVATE -> {
        synchronizationActionService.deactivateSynchronizations(reqBody.getIds());
        yield ResponseEntity.ok().build();
      }
      case SYNCHRONIZE -> {
        RunSynchronizationsResult runSyncResult =
            synchronizationActionService.runSynchronizations(reqBody.getIds());

        yield SynchronizationBulkActionPostResponseForSynchronizeDto.fromRunSynchronizationsResult(
            runSyncResult);
      }
      case SYNC_FROM -> {
        SyncFromResult result =
            synchronizationActionService.syncFrom(reqBody.getIds(), reqBody.getSyncFrom());

        yield SynchronizationBulkActionPostResponseForSynchronizeDto.fromSyncFromResult(result);
      }
      case SYNC_DISPLAY_VALUES -> {
        SyncDisplayValuesResult result =
            synchronizationActionService.syncDisplayValues(reqBody.getIds(),
                SynchronizationActionService.Config.DEFAULT_CONFIG);

        yield SynchronizationBulkActionPostResponseForSynchronizeDto.fromSyncDisplayValuesResult(
            result);
      }
      case CONSISTENCY_CHECK -> {
        ConsistencyCheckResult result =
            synchronizationActionService.consistencyCheck(reqBody.getIds(),
                SynchronizationActionService.Config.DEFAULT_CONFIG);

        yield SynchronizationBulkActionPostResponseForSynchronizeDto.fromConsistencyCheckResult(
            result);
      }
      case CLEAN_AND_ARCHIVE -> {
        final CleanAndSynchronizeResult cleanAndArchiveResult =
            safeGuard.withTokenForMultipleSyncs(SafeGuardToken.SYNCHRONIZATION_ACTION_CLEAN_ARCHIVE)
                .query(() -> synchronizationActionService.cleanAndArchive(reqBody.getIds()));

        yield SynchronizationBulkActionPostResponseForSynchronizeDto
            .fromCleanAndSyncResult(cleanAndArchiveResult);
      }
      case CLEAN_AND_SYNCHRONIZE -> {
        CleanAndSynchronizeResult cleanAndSyncResult =
            synchronizationActionService.cleanAndSynchronize(reqBody.getIds());

        yield SynchronizationBulkActionPostResponseForSynchronizeDto.fromCleanAndSyncResult(
            cleanAndSyncResult);
      }
      case DIFFERENTIAL_SYNCHRONIZATION -> {
        DifferentialSynchronizationResult diffSyncResult =
            synchronizationActionService.differentialSynchronization(reqBody.getIds());

        yield SynchronizationBulkActionPostResponseForDiffSyncDto.fromDiffSyncResult(
            diffSyncResult);
      }
      case RESUME -> {
        ResumeLastsSyncResult resumeResult =
            synchronizationActionService.resumeLastSync(reqBody.getIds());
        yield SynchronizationBulkActionPostResponseForSynchronizeDto.fromResumeLastsSyncResult(
            resumeResult);
      }
      case STOP_SYNCHRONIZATION -> {
        CancelSynchronizationsResult cancelResult =
            synchronizationActionService.cancelSynchronization(reqBody.getIds());
        yield SynchronizationBulkActionPostResponseForCancelSynchronizeDto.fromCancelSynchronizationsResult(
            cancelResult);
      }
      case STOP_AND_DEACTIVATE -> {
        CancelSynchronizationsResult cancelSynchronizationsResult =
            synchronizationActionService.cancelSynchronization(reqBody.getIds());
        synchronizationActionService.deactivateSynchronizations(reqBody.getIds());
        yield SynchronizationBulkActionPostResponseForCancelSynchronizeDto.fromCancelSynchronizationsResult(
              cancelSynchronizationsResult);
      }
    };
  }

  /**
   * Performs the bulk action as the v2 API does.
   */
  public Object performBulkAction(SynchronizationBulkActionPostRequestDto reqBody) {
    return performBulkAction("v2", reqBody);
  }

  /**
   * Builds the export text for the requested API version and writes it to the response through the
   * import/export service.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/synchronization/export")
  public void exportAllSyncs(@PathVariable String apiVersion, HttpServletResponse response) {
    String export = importExportService.exportSynchronizations(isV2Api(apiVersion));
    importExportService.streamExportFile(export, response);
  }

  /**
   * The `existing` query parameter picks the endpoint and, through it, how duplicates are handled:
   * rename, ignore or update. A request without one of these three values does not match any of
   * the import mappings.
   */
  @PostMapping(value = "/api/{apiVersion:v1|v2}/synchronization/import", params = "existing=rename")
  public ImportDto importAllSyncsAndRenameExisting(@PathVariable String apiVersion,
      @RequestBody String input) {
    return doImport(input, DuplicationResolutionType.RENAME);
  }

  @PostMapping(value = "/api/{apiVersion:v1|v2}/synchronization/import", params = "existing=ignore")
  public ImportDto importAllSyncsAndIgnoreExisting(@PathVariable String apiVersion,
      @RequestBody String input) {
    return doImport(input, DuplicationResolutionType.IGNORE);
  }

  @PostMapping(value = "/api/{apiVersion:v1|v2}/synchronization/import", params = "existing=update")
  public ImportDto importAllSyncsAndUpdateExisting(@PathVariable String apiVersion,
      @RequestBody String input) {
    return doImport(input, DuplicationResolutionType.UPDATE);
  }

  /**
   * Updates global settings from a key/value map. Keys with no stored property are skipped without
   * error. Values of fields that any mirror database marks as encoded are encrypted with the key
   * before storing. The change handler is notified after each property, one key at a time.
   */
  @PostMapping("/api/{apiVersion:v1|v2}/settings")
  public void updateAdvancedSettings(@PathVariable String apiVersion,
      @RequestBody UpdateSettingsDto req) {
    logger.info("API received a request to update advanced settings.");

    for (Map.Entry<String, String> e : req.getOptions().entrySet()) {
      String key = e.getKey();
      String value = e.getValue();

      ConfigEntity configEntity = configService.findPropertyByKey(key);
      if (configEntity == null) {
        continue;
      }

      // The encoded-field list is built from all mirror database definitions in the DAO; a key
      // found in it is stored encrypted rather than as plain text.
      List<String> encodedFields =
          MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);
      if (encodedFields.contains(configEntity.getKey())){
        value = passwordEncryptor.encrypt(value, configEntity.getKey());
      }

      logger.info("Updating a property: {}", key);

      // The stored entity's key is used for both saving and notification, not the raw request key.
      configService.createOrUpdateProperty(configEntity.getKey(), value);
      propertyChangeHandler.handlePropertyChange(Collections.singletonList(configEntity.getKey()));
    }

    logger.info("API received a request to update advanced settings: finished");
  }

  /**
   * Without `propertyKey` parameters, all properties are loaded with passwords hidden; with keys,
   * only the listed properties are loaded through `loadByKeys`.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/settings")
  public GetSettingsDto getSettings(@PathVariable String apiVersion,
      @RequestParam(required = false, value = "propertyKey") List<String> propertyKeys) {

    List<ConfigDto> configDtoList = CollectionUtils.isEmpty(propertyKeys)
        ? configService.loadAllPropertiesFromDatabaseHidePasswords()
        : configService.loadByKeys(propertyKeys);

    return new GetSettingsDto(configDtoList);
  }

  /**
   * Wraps every mirror database from the service in a `MirrorDbDto`, in the order the service
   * returns them.
   */
  @GetMapping("/api/{apiVersion:v1|v2}/mirrorDb")
  public MirrorDbGetResponseDto mirrorDbList(@PathVariable String apiVersion) {
    List<MirrorDbDto> mirrorDbDtoList = mirrorDbService
        .findAll()
        .stream()
        .map(MirrorDbDto::new)
        .toList();

    return new MirrorDbGetResponseDto(mirrorDbDtoList);
  }

  /**
   * Imports synchronizations using the given duplicate handling and notifies plugins with the
   * imported ids. Any exception, from the import or from the plugin call, is logged and rethrown
   * as `ImportException`. On success the response carries the ids and the error count from the
   * summary.
   */
  private ImportDto doImport(String input, DuplicationResolutionType duplicationResolutionType) {
    ImportSettings settings = new ImportSettings(duplicationResolutionType);
    AsyncProcessSummary summary;
    try {
      summary = importExportService.importSynchronizations(input, settings, false);
      sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, summary.getIds());
    } catch (Exception e) {
      logger.info("Import failed: {}", e.getMessage());
      throw new ImportException("Could not import synchronizations.", e);
    }
    ImportDto importDto = new ImportDto();
    importDto.setIds(summary.getIds());
    importDto.setErrors(summary.getErrorCount());
    return importDto;
  }

  /**
   * Only the exact string "v2" selects v2 behaviour: "v2" gives true, "v1" gives false.
   */
  private boolean isV2Api(String apiVersion) {
    return "v2".equals(apiVersion);
  }
}
