/*
 * Spring AOP around-advice that wraps each execution of MigrationInitializingTask.execute and
 * enforces the active license on the job being started. The task runs first; afterwards the advice
 * reads the job data from the first argument and applies checks in a fixed order: license present,
 * allowed sync kinds, node count, cluster size, database for lite licenses, differential sync, a
 * fresh reload of the stored license, then every injected WatchDogCheck. The first failure logs an
 * error through MirrorLoggerService and throws, so the task's return value is handed back only
 * when all checks pass.
 */
package com.lordeTia.service.license;

import com.aspectworks.awf.context.WildcardMessageSource;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cluster.ClusterService;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.NodeCount;
import com.lordeTia.service.mirror.InterruptedJobException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.watchdog.WatchDogCheck;

import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class WatchDogAspect {

	private static final Logger logger = LoggerFactory.getLogger(WatchDogAspect.class);

	@Autowired
	private MirrorLoggerService loggerService;

	@Autowired
	private WildcardMessageSource messageSource;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private PropertiesAccessor propertiesAccessor;

	@Autowired
	private Features features;

	@Autowired
	private ClusterService clusterService;

	/**
	 * Defaults to an empty list so the final loop runs nothing when no checks are wired; injection
	 * or setChecks replaces it.
	 */
	@Autowired
	private List<WatchDogCheck> checks = List.of();

	public WatchDogAspect() {
		logger.debug("Creating WatchDogAspect.");
	}

	@Around("execution(* com.lordeTia.service.mirror.tasks.start.MigrationInitializingTask.execute(..))")
	public Object advice(ProceedingJoinPoint pjp) throws Throwable {
		logger.debug("WatchDogAspect called.");

		// Fails before the task runs if any of these four collaborators is missing.
		if (loggerService == null || messageSource == null || licenseService == null || features == null) {
			throw new LordeTiaException("Failed to verify license key. License verificator has not been initialized.");
		}

		// The intercepted task runs before any license check, so its effects have already happened
		// when a check below throws.
		Object value = pjp.proceed();

		Object[] args = pjp.getArgs();
		MirrorJobData jobData = null;
		// The job data must be the first argument; any other type leaves jobData null and
		// interrupts the job.
		if (args[0] instanceof MirrorJobData) {
			jobData = (MirrorJobData) args[0];
		}
		if (jobData == null) {
			loggerService.logMessage("Failed to verify license because JobData instance is not available.", MirrorLogger.MessageType.ERROR);
			throw new InterruptedJobException();
		}

		// A null type means the license service holds no cached license data.
		final LicenseType licenseType = licenseService.getActiveLicenseType();
		if (licenseType == null) {
			loggerService.logMessage("No license found. You have to enter a license key to be able to run synchronizations.", MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_NOT_FOUND,
                                          "No license found. You have to enter a license key to be able to run synchronizations.");
		}

		// Sync-kind checks are skipped when the job has no sync. Attachment and backup-attachment
		// syncs need ATTACHMENTS; a backup-attachment sync lacking both ATTACHMENTS and BACKUPS
		// fails here first, with the attachments code.
		if (jobData.getSync() != null
				&& (jobData.getSync().isAttachmentType() || jobData.getSync().isBackupAttachmentType())
				&& !features.isSupportedAndEnabled(Feature.ATTACHMENTS)) {
			loggerService.logMessage("Your license does not support attachment synchronizations.", MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_ATTACHMENTS,
                                          "Your license does not support attachment synchronizations.");
		}

		// Table and view syncs both need REPLICA but fail with separate error codes.
		if (jobData.getSync() != null && jobData.getSync().isTableType()
				&& !features.isSupportedAndEnabled(Feature.REPLICA)) {
			loggerService.logMessage("Your license does not support table synchronizations.", MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_TABLES,
                                          "Your license does not support table synchronizations.");
		}

		if (jobData.getSync() != null && jobData.getSync().isViewType()
				&& !features.isSupportedAndEnabled(Feature.REPLICA)) {
			loggerService.logMessage("Your license does not support view synchronizations.", MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_VIEWS,
                                          "Your license does not support view synchronizations.");
		}

		// Backup syncs, including backup-attachment ones, need BACKUPS.
		if (jobData.getSync() != null && jobData.getSync().isBackupOrBackupAttachmentType()
				&& !features.isSupportedAndEnabled(Feature.BACKUPS)) {
			loggerService.logMessage("Your license does not support backups.", MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_BACKUPS,
                                          "Your license does not support backups.");
		}

		// Compares the node count configured in properties with what the license permits; a
		// missing or non-numeric property makes parseInt throw NumberFormatException.
		NodeCount nodeCount = new NodeCount(features, licenseType);
		int maxNodeCount = Integer
				.parseInt(propertiesAccessor.getProperty("serviceNow.httpMessageSender.maxNodeCount"));
		NodeCount.ComplyResult complyResult = nodeCount.compliesWithLicense(maxNodeCount);
		if (!complyResult.isComplies()) {
			final String message =
					"LordeTia is configured to use more ServiceNow nodes than it is permitted by your license. "
							+ "License allows: " + complyResult.getMaxNodeCountInLicense() + ", "
							+ "LordeTia wants: " + complyResult.getMaxNodeCountInLordeTia();
			loggerService.logMessage(message, MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_TOO_MANY_SERVICE_NOW_NODES, message);
		}

		// Takes the larger of live cluster nodes and checked-in Quartz schedulers; for example one
		// live node with two schedulers counts as 2, which then requires HA_CLUSTER.
		int aliveNodes = Math.max(clusterService.getNodes().getAliveNodes().size(), clusterService.getCheckedInQuartzSchedulerCount());

		// HA only has to be supported by the license, not enabled, unlike the feature checks
		// above.
		if (aliveNodes > 1 && !features.isSupported(Feature.HA_CLUSTER)) {
			loggerService.logMessage("LordeTia is running in a high availability cluster mode. "
					+ "Your license does not permit a high availability cluster.", MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_HA_CLUSTER,
                                          "LordeTia is running in a high availability cluster mode. "
                                          + "Your license does not permit a high availability cluster.");
		}

		LicenseData licenseData = licenseService.getActiveLicenseData();
		// A lite license restricts the configured mirror.db.type to the lite database types; the
		// logged text comes from the message source while the exception carries a fixed message.
		boolean isLite = LicenseType.isLite((licenseData != null) ? licenseData.getType() : null);
		if (isLite) {
			if (!DatabaseType.getLiteTypes()
					.contains(DatabaseType.getByCode(propertiesAccessor.getProperty("mirror.db.type")))) {
				loggerService.logMessage(
						messageSource.getMessage("error.license.dbSupportedInLite", null, Locale.ENGLISH),
						MirrorLogger.MessageType.ERROR);
        throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_DATABASE,
                                             "Unsupported database: your license only supports H2 and MySQL databases.");
      }
		}

		// Applies to any job flagged as differential, whether or not a sync is attached.
		if (jobData.isDifferenceSync() && !features.isSupportedAndEnabled(
				Feature.DIFFERENTIAL_SYNCHRONIZATION)) {
			loggerService.logMessage("Differential synchronization is available only in Enterprise, Cluster and Trial license.",
                               MirrorLogger.MessageType.ERROR);
      throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_DIFF_SYNC,
                                           "Differential synchronization is available only in Enterprise, Cluster and Trial license.");
    }

		// Reloads the stored active license and re-verifies it, refreshing the cached state; a
		// missing or invalid license stops the job. The logged text is looked up in English from
		// the message source.
		if (!licenseService.reloadLicense()) {
			final String message = messageSource.getMessage(
					new String(Base64.decodeBase64("ZXJyb3Iuc3luY2hyb25pemF0aW9uLmxpY2VuY2Uubm90LmFjdGl2ZQ==")), null,
					Locale.ENGLISH);
			loggerService.logMessage(message, MirrorLogger.MessageType.ERROR);
			throw new LordeTiaLicenseException(ErrorCode.LICENSE_NOT_ACTIVE,
                                          "Invalid license or configuration.");
		}

		// Extra checks run last, each receiving the job's sync, which may be null.
		for (WatchDogCheck check : checks) {
			check.check(jobData.getSync());
		}

		return value;
	}

	/**
	 * The setters replace the injected collaborators, for wiring without field injection.
	 */
	public void setLoggerService(MirrorLoggerService loggerService) {
		this.loggerService = loggerService;
	}

	public void setMessageSource(WildcardMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setPropertiesAccessor(PropertiesAccessor propertiesAccessor) {
		this.propertiesAccessor = propertiesAccessor;
	}

	public void setFeatures(Features features) {
		this.features = features;
	}

	public void setClusterService(ClusterService clusterService) {
		this.clusterService = clusterService;
	}

	public void setChecks(List<WatchDogCheck> checks) {
		this.checks = checks;
	}
}
