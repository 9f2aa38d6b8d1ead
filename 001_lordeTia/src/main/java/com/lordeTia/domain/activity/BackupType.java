/*
 * Decides whether a synchronization run makes a full, incremental or differential backup. The
 * single static method getBy combines the synchronization's backup flags, the latest covered date
 * and up to two load execution types. It throws LordeTiaException when no kind can be derived.
 */
package com.lordeTia.domain.activity;

import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.LordeTiaException;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum BackupType {
	FULL,
	INCREMENTAL,
	DIFFERENTIAL;
	
	private static final Logger logger = LoggerFactory.getLogger(BackupType.class);
	
	
	/**
	 * Returns null for a synchronization that is neither a backup nor a backup-attachment type,
	 * and otherwise never returns null. Example: latestDateCovered is set, both type arguments are
	 * null, and the incremental scheduler holds DIFFERENTIAL_BACKUP, so the result is
	 * DIFFERENTIAL.
	 */
	public static BackupType getBy(SynchronizationEntity sync, Date latestDateCovered, LoadExecutionType loadExecutionType, LoadExecutionType additionalExecutionType) {
		
		// The primary type wins, and additionalExecutionType is used only when loadExecutionType
		// is null.
		LoadExecutionType executionType = loadExecutionType != null ? loadExecutionType : additionalExecutionType;
		
		// sync must be non-null, since it is dereferenced before any other check.
		if (sync.isNotBackupTypeAndIsNotBackupAttachmentType()) {
			return null;
		}
		else if (
			latestDateCovered == null 
			|| 
			executionType == LoadExecutionType.FULL_BACKUP
		) {
			// With no covered date, FULL is returned whatever incremental or differential type was
			// requested.
			return FULL;
		}
		else if (executionType == LoadExecutionType.INCREMENTAL_BACKUP) {
			return INCREMENTAL;
		}
		else if (executionType == LoadExecutionType.DIFFERENTIAL_BACKUP) {
			return DIFFERENTIAL;
		}
		else {
			// A non-null type that matches none of the three backup types is an error, not a
			// reason to fall back to a default.
			if (executionType != null) {
				throw new LordeTiaException("Failed to find out backup type. LatestDateCovered: " + latestDateCovered + ", Type: " + executionType);				
			}
			else {
				logger.info("loadExecutionType is empty. It must not be empty - it was a bug in 3.7.0. Figuring out a default value.");
				SchedulerEntity incScheduler = sync.getIncrementalLoadScheduler();
				if (incScheduler == null) {
					logger.info("Cannot find out default value - no incremental scheduler is defined.");
				}
				else if (incScheduler.getExecutionType() == null) {
					logger.info("Cannot find out default value - no incremental load execution type is defined.");
				}
				// Both missing cases are logged separately above and then share one exception,
				// whose Type part is always null here.
				if (incScheduler == null || incScheduler.getExecutionType() == null) {
					throw new LordeTiaException("Failed to find out backup type. LatestDateCovered: " + latestDateCovered + ", Type: " + executionType);
				}
				else {
					logger.info("Incremental load execution type is {}.", incScheduler.getExecutionType());
					if (incScheduler.getExecutionType() == LoadExecutionType.INCREMENTAL_BACKUP) {
						return INCREMENTAL;
					}
					else if (incScheduler.getExecutionType() == LoadExecutionType.DIFFERENTIAL_BACKUP) {
						return DIFFERENTIAL;
					}
					else {
						// A scheduler type of FULL_BACKUP, or any other non-incremental type, is
						// rejected here rather than mapped to FULL.
						throw new LordeTiaException("Failed to find out backup type. LatestDateCovered: " + latestDateCovered + ", Type: " + executionType);						
					}
				}
			}
		}
	}
}
