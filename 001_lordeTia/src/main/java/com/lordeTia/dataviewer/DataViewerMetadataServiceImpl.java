/*
 * Refreshes the stored data viewer metadata of table and archive synchronizations. It pulls table
 * columns, the display value column, choices, form elements, column labels and display value
 * column types through SncService and ServiceNow-specific services, then passes them to
 * SynchronizationService.updateMetadata. Each run builds a short-lived Spring context holding the
 * choice and form services, processes synchronizations one by one, and then clears the data viewer
 * caches. Progress and warnings go through DataViewerMetadataAsyncReporting backed by a
 * DataViewerMetadataLoadProgress; the single-sync variant reports to a no-op notification service.
 */
package com.lordeTia.dataviewer;

import com.lordeTia.domain.dataViewer.FormElementEntity;
import com.lordeTia.domain.dataViewer.FormSectionElementEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormElementMapper;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.FormSectionElementDto;
import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncNotificationServiceNoop;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.displayvalue.DisplayValueColumnsTypes;
import com.lordeTia.service.displayvalue.DisplayValuesService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.settings.SysChoiceService;
import com.lordeTia.service.synchronization.settings.SysChoiceServiceImpl;
import com.lordeTia.service.synchronization.settings.SysFormsService;
import com.lordeTia.service.synchronization.settings.SysFormsServiceImpl;
import com.lordeTia.service.sysuimetadata.SysDataProvider;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.ws.SncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class DataViewerMetadataServiceImpl implements DataViewerMetadataService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private AsyncNotificationService asyncNotificationService;

	@Autowired
	private SynchronizationService synchronizationService;

	@Autowired
	private CacheService cacheService;

	@Autowired
	private SncService sncService;

	@Autowired
	private DisplayValuesService displayValuesService;

	@Override
	public AsyncProcessSummary updateMetadata() {
		List<Long> syncIds = synchronizationService.findIdsByTypes(SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET);

		// At least one synchronization is assumed so the event total is never zero: an empty id
		// list still yields a total of 5 steps.
		DataViewerMetadataLoadProgress loadProgress = new DataViewerMetadataLoadProgress(
				Math.max(syncIds.size(), 1));

		DataViewerMetadataAsyncReporting asyncReporting = new DataViewerMetadataAsyncReporting(AsyncProcessType.DATA_VIEWER_METADATA,
				asyncNotificationService, loadProgress);

		// The context is closed by try-with-resources after all synchronizations are processed, so
		// its choice and form services live only for this run.
		try (GenericApplicationContext serviceNowContext = createAndStartServiceNowContext()) {
			SysChoiceService sysChoiceService = serviceNowContext.getBean(SysChoiceService.class);
			SysFormsService sysFormsService = serviceNowContext.getBean(SysFormsService.class);

			try {
				asyncReporting.reportStart();

				// Per-sync loading errors are caught inside processSync, but a failure in
				// findSynchronizationWithDetails escapes and stops the remaining ids; the cache
				// clear is then skipped.
				syncIds.forEach(syncId -> processSync(syncId, asyncReporting, loadProgress,
						sysChoiceService, sysFormsService));

				clearDataViewerCaches();

				return asyncReporting.getSummary();
			} finally {
				// Runs on success and on an escaping exception, so the event is always set to its
				// final step count.
				asyncReporting.reportFinish();
			}
		}
	}

	@Override
	public void updateMetadata(Long syncId) {
		SynchronizationEntity sync = synchronizationService.findById(syncId);

		// Only table and archive synchronizations carry data viewer metadata; any other type
		// returns without building a context.
		if (!SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(sync.getSnowObject().getType())) {
			return;
		}

		// One synchronization means five progress steps, matching the five load calls in
		// processSync.
		DataViewerMetadataLoadProgress loadProgress = new DataViewerMetadataLoadProgress(1);

		// The no-op notification service means no event is published for a single-sync refresh;
		// the summary is built but not returned.
		DataViewerMetadataAsyncReporting asyncReporting = new DataViewerMetadataAsyncReporting(AsyncProcessType.DATA_VIEWER_METADATA,
				new AsyncNotificationServiceNoop(), loadProgress);

		try (GenericApplicationContext serviceNowContext = createAndStartServiceNowContext()) {
			SysChoiceService sysChoiceService = serviceNowContext.getBean(SysChoiceService.class);
			SysFormsService sysFormsService = serviceNowContext.getBean(SysFormsService.class);

			processSync(syncId, asyncReporting, loadProgress, sysChoiceService, sysFormsService);

			clearDataViewerCaches();
		}
	}

	/**
	 * Builds a separate annotation context and registers existing beans under the names the choice
	 * and form services are wired against. The caller must close the returned context.
	 */
	private GenericApplicationContext createAndStartServiceNowContext() {
		GenericApplicationContext ctx = new AnnotationConfigApplicationContext();

		SysDataProvider sncSysDataProvider = applicationContext.getBean("sncSysDataProvider", SysDataProvider.class);
		MessageSourceAccessor messageSourceAccessor = applicationContext.getBean("messageSourceAccessor", MessageSourceAccessor.class);

		// The SNC data provider is registered under the name switchingSysMetadataSource, so beans
		// in this context that look up that name get the SNC provider.
		ctx.getBeanFactory().registerSingleton("switchingSysMetadataSource", sncSysDataProvider);
		ctx.getBeanFactory().registerSingleton("messageSourceAccessor", messageSourceAccessor);
		ctx.getBeanFactory().registerSingleton("cacheService", cacheService);

		ctx.registerBean("sysChoiceService", SysChoiceServiceImpl.class);
		ctx.registerBean("sysFormsService", SysFormsServiceImpl.class);

		// refresh instantiates and wires the two registered service classes; getBean on them only
		// works after this call.
		ctx.refresh();

		return ctx;
	}

	/**
	 * Loads the entity with its details and delegates; this lookup runs outside the error handling
	 * of the overload below.
	 */
	private void processSync(Long syncId, DataViewerMetadataAsyncReporting asyncReporting,
			DataViewerMetadataLoadProgress loadProgress, SysChoiceService sysChoiceService,
			SysFormsService sysFormsService) {

		SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
		processSync(sync, asyncReporting, loadProgress, sysChoiceService, sysFormsService);
	}

	/*
	 * A failure in one loading step does not stop the others; the step falls back to a default value
	 * and the collected errors are reported through the async reporting.
	 */
	private void processSync(SynchronizationEntity sync, DataViewerMetadataAsyncReporting asyncReporting,
			DataViewerMetadataLoadProgress loadProgress, SysChoiceService sysChoiceService,
			SysFormsService sysFormsService) {

		String syncName = sync.getName();
		// Collects the messages of every failed step for this synchronization so they are reported
		// together in one warning.
		Errors errors = new Errors();

		try {
			SnowObjectEntity snowObject = sync.getSnowObject();

			// Not wrapped in load: if the table lookup fails, the outer catch handles it. No
			// progress steps are then recorded for this synchronization, and updateMetadata is
			// skipped.
			Table table = loadColumns(sync);
			TableColumnList tableColumns = table.getAllColumns();

			// Each of the five load calls advances progress by one step, whether it succeeds or
			// falls back to its default.
			Optional<TableColumn> displayValueColumn = load(() ->
					getDisplayValueColumn(sync, table, asyncReporting), Optional.empty(),
					errors, asyncReporting, loadProgress, syncName);

			ChoiceList choices = load(() ->
					loadChoices(sync, asyncReporting, sysChoiceService), new ChoiceList(),
					errors, asyncReporting, loadProgress, syncName);

			List<FormElementEntity> formElements = load(() ->
					loadFormElements(sync, sysFormsService), List.of(),
					errors, asyncReporting, loadProgress, syncName);

			Set<FormColumnLabelDto> formColumnLabels = load(() ->
					loadColumnLabels(sync, asyncReporting, sysFormsService), Set.of(),
					errors, asyncReporting, loadProgress, syncName);

			// Falls back to an empty type map so the update can still run when the display value
			// types cannot be loaded.
			DisplayValueColumnsTypes dvColumnTypes = load(() -> displayValuesService.loadDisplayValueColumnTypes(
							snowObject.getName(),
							snowObject.getType(),
							snowObject.getAllColumns().getNames()),
					new DisplayValueColumnsTypes(Map.of()), errors, asyncReporting, loadProgress, syncName);

			// Runs even when some steps fell back to defaults, so stored metadata may be replaced
			// by those defaults.
			synchronizationService.updateMetadata(sync.getId(), formElements,
					tableColumns, displayValueColumn, choices, formColumnLabels, dvColumnTypes);

		} catch (Exception e) {
			// Catches failures outside the load calls, such as the table lookup or the final
			// update, and adds them to the same error list.
			logger.info("Failed to load metadata.", e);
			errors.add(e.getMessage());
		} finally {
			// Reports at most one failedToLoad warning per synchronization, with the messages
			// joined, e.g. "Timeout, Not found".
			if (!errors.isEmpty()) {
				asyncReporting.failedToLoad(syncName, errors.toString());
			}
			// Always reached, so every processed synchronization counts as updated in the summary,
			// even when errors were reported.
			asyncReporting.metaDataFetched(syncName);
		}
	}

	/**
	 * Runs the supplier and returns its result, or logs the exception, records its message and
	 * returns defaultValue. The finally block advances progress and updates the event in both
	 * cases.
	 */
	private <T> T load(Supplier<T> supplier, T defaultValue, Errors errors,
			DataViewerMetadataAsyncReporting asyncReporting, DataViewerMetadataLoadProgress loadProgress, String syncName) {
		try {
			return supplier.get();
		} catch (Exception e) {
			logger.info("Failed to load metadata.", e);
			errors.add(e.getMessage());
			return defaultValue;
		} finally {
			loadProgress.fetchMetadata();
			asyncReporting.creatingMetadata(syncName);
		}

	}

	private Table loadColumns(SynchronizationEntity sync) {
		String tableName = sync.getSnowObject().getName();
		return sncService.findTable(tableName);
	}

	private Optional<TableColumn> getDisplayValueColumn(SynchronizationEntity sync,
			Table table, DataViewerMetadataAsyncReporting asyncReporting) {

		DictionaryOverrides overrides = sncService.getDisplayValuesFromDictionaryEntryOverrides();
		// The display value column is picked from the remote table definition with dictionary
		// overrides applied, then checked against the columns this synchronization stores.
		TableColumn displayValueColumn = table.getDisplayValueColumn(overrides);
		SnowColumnEntity columnEntity = sync.getSnowObject().getAllColumns()
				.findByName(displayValueColumn.getColumnName());

		// A display value column that is not synchronized is treated as absent and produces a
		// warning rather than an error.
		if (columnEntity != null) {
			logger.debug("Display value column for {} found: {}", sync.getName(), columnEntity.getName());
			return Optional.of(displayValueColumn);
		}

		logger.info("Display value column {} is not being synchronized {}", displayValueColumn.getColumnName(), sync.getName());
		asyncReporting.displayValueColumnNotSynchronized(sync.getName(), displayValueColumn.getColumnName());
		return Optional.empty();
	}

	private ChoiceList loadChoices(SynchronizationEntity sync, DataViewerMetadataAsyncReporting asyncReporting,
			SysChoiceService sysChoiceService) {

		ChoiceList choices = sysChoiceService.getSelectChoices(SysDataProviderRequest.fromSync(sync, true));

		Set<String> choicesElements = choices.getElements();
		// Selects synchronized columns with a positive choice value that
		// TableColumn.isSuggestionChoice accepts, and keeps those whose name is not among the
		// loaded choice elements.
		Set<String> columnsMissingChoice = sync.getSnowObject().getAllColumns()
				.stream()
				.filter(column -> column.getChoice() != null && column.getChoice() > 0 && TableColumn.isSuggestionChoice(column.getChoice()))
				.map(SnowColumnEntity::getName)
				.filter(columName -> !choicesElements.contains(columName))
				.collect(Collectors.toSet());

		logger.debug("Choices for {} found. Length: {}", sync.getName(), choices.size());
		// Missing choices are a warning only; the loaded choice list is still returned and stored.
		if (!columnsMissingChoice.isEmpty()) {
			String joined = String.join(", ", columnsMissingChoice);
			logger.warn("Choice elements: {} not found in {}", joined, sync.getName());
			asyncReporting.missingChoiceElements(sync.getName(), joined);
		}
		return choices;
	}

	private List<FormElementEntity> loadFormElements(SynchronizationEntity sync,
			SysFormsService sysFormsService) {

		// List elements and section elements are both read from the same form view name.
		final String DEFAULT_VIEW = "Default view";
		List<FormListElementDto> formListElementList = sysFormsService.getFormListElements(sync, DEFAULT_VIEW);
		List<FormSectionElementDto> formSectionElementList = sysFormsService.getFormSectionElements(sync, DEFAULT_VIEW);

		List<FormElementEntity> allElements = new ArrayList<>();
		// List elements come before section elements in the combined list.
		allElements.addAll(FormElementMapper.toEntityList(formListElementList, sync));
		allElements.addAll(FormElementMapper.toEntityList(formSectionElementList, sync));

		logger.debug("Form list elements for {} found. Length: {}", sync.getName(), formListElementList.size());
		logger.debug("Form section elements for {} found. Length: {}", sync.getName(), formSectionElementList.size());
		return allElements;
	}

	private Set<FormColumnLabelDto> loadColumnLabels(SynchronizationEntity sync,
			DataViewerMetadataAsyncReporting asyncReporting, SysFormsService sysFormsService) {

		Set<FormColumnLabelDto> columnLabels = sysFormsService.getFormColumnLabels(sync);
		// Builds the set of column names that received a label, to test each form element against.
		Set<String> columnsWithLabel = CollectionUtils.toSet(columnLabels, FormColumnLabelDto::columnName);

		logger.debug("Column labels for {} found. Length: {}", sync.getName(), columnLabels.size());

		// Checks the form elements already attached to the sync entity, not the ones loaded in
		// this run. Section elements and elements without a column name are skipped.
		Set<String> columnsWithMissingLabels = sync.getFormElementEntities()
				.stream()
				.filter(entity -> !(entity instanceof FormSectionElementEntity))
				.map(FormElementEntity::getColumnName)
				.filter(Objects::nonNull)
				.filter(Predicate.not(columnsWithLabel::contains))
				.collect(Collectors.toSet());

		// With missing labels the same set is returned, but only after a warning naming the
		// unlabeled columns.
		if (columnsWithMissingLabels.isEmpty()) {
			return columnLabels;
		}

		String joined = String.join(", ", columnsWithMissingLabels);
		logger.warn("Label for columns: {} not found in {}", joined, sync.getName());
		asyncReporting.missingColumnLabels(sync.getName(), joined);
		return columnLabels;
	}

	/**
	 * Clears every cache named in CacheService.DATA_VIEWER_CACHE_NAMES after the update, so
	 * entries built from the previous metadata are dropped.
	 */
	private void clearDataViewerCaches() {
		logger.info("Data Viewer Metadata updated. Clearing caches.");
		CacheService.DATA_VIEWER_CACHE_NAMES.forEach(cacheName -> {
			logger.info("Clearing cache with name: {}", cacheName);
			cacheService.clearCache(cacheName);
		});
	}

	/**
	 * Accumulates error messages for one synchronization; toString joins them with ", " for the
	 * failedToLoad warning.
	 */
	private static class Errors {
		List<String> errorList = new ArrayList<>();

		private void add(final String error) {
			// A null message still adds an empty entry, so the error list becomes non-empty and
			// the failure is reported, though with blank text.
			if (error == null) {
				errorList.add("");
				return;
			}

			// drop a trailing dot, the errors are joined with ", "
			String cleanedError = error.endsWith(".")
					? error.substring(0, error.length() - 1)
					: error;

			errorList.add(cleanedError);
		}

		private boolean isEmpty() {
			return errorList.isEmpty();
		}

		@Override
		public String toString() {
			return String.join(", ", errorList);
		}
	}

}
