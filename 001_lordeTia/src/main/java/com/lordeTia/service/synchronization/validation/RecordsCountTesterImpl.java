/*
 * Counts the records of one object and turns the outcome into a TestResult message. test nests the
 * work inside two callbacks given the synchronization id, and testInternal does the counting. When
 * the aggregate plugin is unavailable it returns a warning without counting. Otherwise it resolves
 * an SncObjectService and a KeyBasedDataProviderService through Strategy, asks the provider for
 * the count, and maps any exception to one of four error messages. Each path returns a
 * RecordsCountResult.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowArchiveEntity;
import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.strategy.ImplementationUsage;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.web.wizard.datatest.TestResult;
import com.lordeTia.ws.SncAggregatePluginTester;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.SncWebServiceTablesNotExistException;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws_impl.ReadReplicaCallback;
import com.lordeTia.ws_impl.performanceApi.countType.PerformanceApiCountTypeCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class RecordsCountTesterImpl implements RecordsCountTester {
	private static final Logger logger = LoggerFactory.getLogger(RecordsCountTesterImpl.class);

	@Autowired
	private MessageSourceAccessor messages;
	@Autowired
	private Strategy strategy;
	@Autowired
	private SncAggregatePluginTester sncAggregatePluginTester;
	@Autowired
	private SncService sncService;

	@Autowired
	private ReadReplicaCallback readReplicaCallback;

	@Autowired
	private PerformanceApiCountTypeCallback performanceApiCountTypeCallback;

	@Override
	public RecordsCountResult test(RecordsCountInfo recordsCountInfo) {
		// readReplicaCallback is outermost, performanceApiCountTypeCallback runs inside it and
		// also receives the object name, and testInternal is the innermost supplier.
		return readReplicaCallback.callWithSynchronization(recordsCountInfo.getSyncId(),
			() -> performanceApiCountTypeCallback.callWithSynchronization(recordsCountInfo.getSyncId(),
				recordsCountInfo.getObjectName(), () -> testInternal(recordsCountInfo)));
	}

	private RecordsCountResult testInternal(RecordsCountInfo recordsCountInfo) {
		logger.info("Getting records count. Details: {}", recordsCountInfo);

		// Stays null unless the data provider call returns, so the result carries no count on the
		// warning path or when an exception is thrown before or during the count.
		Long count = null;
		TestResult result;
		// Without the aggregate plugin no count is attempted, and the outcome is a warning naming
		// the object rather than an error.
		if (!sncAggregatePluginTester.isAvailable()) {
			Object[] args = new Object[] { recordsCountInfo.getObjectName() };
			result = TestResult.createWarningTestResult(
				messages.getMessage("application.wizard.serviceNow.testConnection.countRequestFailed", args));
		} else {
			// Built before the try so the catch can check isEmpty and pick the message that
			// mentions the encoded query.
			SncEncodedQuery sncEncodedQuery = new SncEncodedQuery(recordsCountInfo.getEncodedQuery());

			// Declared outside the try so the catch can test whether a view entity was built; it
			// stays null when the failure happens before createSnowObject.
			SnowObjectEntity snowObject = null;
			try {
				// getObjectTypeEnum throws IllegalArgumentException on unknown type text; that
				// lands in the catch like any other failure.
				SncObjectService sncObjectService = strategy.find(recordsCountInfo.getObjectTypeEnum(),
					SncObjectService.class);

				// May return null; the sys_scope check below treats a null object as having no
				// such column.
				AbstractSncObject sncObject = sncObjectService.getSncObject(recordsCountInfo.getObjectName());

				snowObject = createSnowObject(recordsCountInfo);

				// Looks up the provider by the built entity and frontend usage, so a VIEW is
				// looked up with FULL synchronization and a BACKUP with XML format.
				KeyBasedDataProviderService dataProvider = strategy.find(snowObject,
					KeyBasedDataProviderService.class, ImplementationUsage.FRONTEND);
				// The flag is true only when the object exists and has a sys_scope column, e.g. a
				// null sncObject gives fromBoolean(false).
				TableInfo tableInfo = TableInfo.fromBoolean(sncObject != null
						&& sncObject.getAllColumns().containsColumn("sys_scope"));
				// Uses the database id when present, else the file-system id, together with the
				// default SysColumns.
				count = dataProvider.getUpdatedCount(recordsCountInfo.getMirrorDbPriorityId(),
						recordsCountInfo.getObjectName(), sncEncodedQuery,
						null, SysColumns.getDefault(), tableInfo);
				Object[] args = new Object[] { recordsCountInfo.getObjectName(), count };
				// The key's middle segment is the type code from getObjectCode; the args fill in
				// the object name and the count.
				String message = messages
						.getMessage(
								"application.synchronizationSettingsForm.testRecordsCount."
										+ getObjectCode(recordsCountInfo) + ".result",
								args);
				result = TestResult.createSuccessTestResult(message);
			} catch (Exception e) {
				// The branch order decides the message: missing table first, then lack of web
				// service access for non-views, then whether an encoded query was used, else a
				// generic failure.
				logger.info("Records counter ended up with an exception: {}", e.getMessage(), e);
				if (e instanceof SncWebServiceTablesNotExistException) {
					Object[] args = new Object[] { recordsCountInfo.getObjectName() };
					String message = messages.getMessage(
						"application.synchronizationSettingsForm.testRecordsCount.objectNotFound.failedResult",
						args);
					result = TestResult.createErrorTestResult(message);
				} else if (!(snowObject instanceof SnowViewEntity) && !isWsAccessEnabled(recordsCountInfo.getObjectName())) {
					Object[] args = new Object[] { recordsCountInfo.getObjectName() };
					String message = messages.getMessage(
						"application.synchronizationSettingsForm.testRecordsCount.noWsAccess.failedResult", args);
					result = TestResult.createErrorTestResult(message);
				} else if (!sncEncodedQuery.isEmpty()) {
					Object[] args = new Object[] { recordsCountInfo.getObjectName() };
					String message = messages.getMessage(
						"application.synchronizationSettingsForm.testRecordsCount." + getObjectCode(recordsCountInfo)
							+ ".failedResultWithEncodedQuery",
						args);
					result = TestResult.createErrorTestResult(message);
				} else {
					Object[] args = new Object[] { recordsCountInfo.getObjectName() };
					String message = messages.getMessage(
						"application.synchronizationSettingsForm.testRecordsCount." + getObjectCode(recordsCountInfo)
							+ ".failedResult",
						args);
					result = TestResult.createErrorTestResult(message);
				}
			}
		}
		logger.info("Result of records counter: {}", result);

		return new RecordsCountResult(count, result);
	}

	/**
	 * Returns the WS access flag of the table that SncService finds by this name.
	 */
	private boolean isWsAccessEnabled(String tableName) {
		logger.info("Checking if '{}' has WS access enabled.", tableName);

		Table table = sncService.findTable(tableName);
		logger.info("WS access enabled: {}", table.getWsAccess());

		return table.getWsAccess();
	}

	/**
	 * Builds the entity used for the strategy lookup. A type without an entity here throws
	 * LordeTiaException. The caller's catch turns that into an error result.
	 */
	private SnowObjectEntity createSnowObject(RecordsCountInfo recordsCountInfo) {
		SnowObjectEntity snowObject;

		if (SnowEntityDefinitionType.TABLE == recordsCountInfo.getObjectTypeEnum()) {
			snowObject = new SnowTableEntity();
		} else if (SnowEntityDefinitionType.VIEW == recordsCountInfo.getObjectTypeEnum()) {
			snowObject = new SnowViewEntity();

			SnowViewEntity snowView = (SnowViewEntity) snowObject;
			// Count tests for views always run with FULL synchronization.
			snowView.setSynchronizationType(ViewSynchronizationType.FULL);
		} else if (SnowEntityDefinitionType.ATTACHMENT == recordsCountInfo.getObjectTypeEnum()) {
			snowObject = new SnowAttachmentEntity();
		} else if (recordsCountInfo.getObjectTypeEnum() == SnowEntityDefinitionType.BACKUP) {
			// Backups are always tested in XML format.
			snowObject = new SnowBackupEntity();
			((SnowBackupEntity) snowObject).setFormat(BackupFormat.XML);
		} else if (recordsCountInfo.getObjectTypeEnum() == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
			snowObject = new SnowBackupAttachmentEntity();
		} else if (recordsCountInfo.getObjectTypeEnum() == SnowEntityDefinitionType.ARCHIVE) {
			snowObject = new SnowArchiveEntity();
		} else if (recordsCountInfo.getObjectTypeEnum() == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT) {
			snowObject = new SnowArchiveAttachmentEntity();
		} else {
			throw new LordeTiaException("Invalid snowEntityType: " + recordsCountInfo.getObjectTypeEnum());
		}
		return snowObject;
	}

	/**
	 * Gives the message-key segment for the object's type; because unparsable text falls back to
	 * TABLE, the catch block still gets a key even when the type text caused the failure.
	 */
	private String getObjectCode(RecordsCountInfo info) {
		SnowEntityDefinitionType type;
		try {
			type = info.getObjectTypeEnum();
		} catch (RuntimeException e) {
			// Unparsable type text falls back to the TABLE code.
			type = null;
		}
		if (type == null) { // null means TABLE
			return SnowEntityDefinitionType.TABLE.getCode();
		}

		return type.getCode();
	}

	/**
	 * These setters let collaborators be replaced without field injection; readReplicaCallback and
	 * performanceApiCountTypeCallback have none, so they come only from autowiring.
	 */
	public void setStrategy(Strategy strategy) {
		this.strategy = strategy;
	}

	public void setMessages(MessageSourceAccessor messages) {
		this.messages = messages;
	}

	public void setSncAggregatePluginTester(SncAggregatePluginTester sncAggregatePluginTester) {
		this.sncAggregatePluginTester = sncAggregatePluginTester;
	}

	public void setSncService(SncService sncService) {
		this.sncService = sncService;
	}
}
