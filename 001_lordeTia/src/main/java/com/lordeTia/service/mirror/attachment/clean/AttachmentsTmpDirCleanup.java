/*
 * Deletes per-run attachment temp directories whose synchronization is no longer running. run
 * lists the directories with numeric names directly under the JVM temp directory. Inside each, it
 * takes the subdirectories that ActivityLogBasedAttachmentTmpDirectory.AttachmentTmpDirName
 * recognizes. The activity log id read from each name is checked with SynchronizationViewService,
 * and the directory is removed only when isRunningByActivityLog returns false. An IOException from
 * listing or deleting is logged at info level and ends only the step that raised it.
 */
package com.lordeTia.service.mirror.attachment.clean;

import com.lordeTia.service.mirror.attachment.ActivityLogBasedAttachmentTmpDirectory;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.util.StringUtilsExtension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentsTmpDirCleanup {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final String tmpDir;
	private final SynchronizationViewService synchronizationViewService;

	public AttachmentsTmpDirCleanup(SynchronizationViewService synchronizationViewService,
			@Value("${java.io.tmpdir}") String tmpDir) {
		this.synchronizationViewService = synchronizationViewService;
		this.tmpDir = tmpDir;
	}

	public void run() {
		logger.info("{} started.", getClass().getSimpleName());

		try (Stream<Path> list = Files.list(Path.of(tmpDir))) {
			list
				.filter(path -> Files.isDirectory(path))
				.filter(path -> StringUtilsExtension.isNumeric(path.getFileName().toString()))
				.forEach(this::cleanupAttachmentDirectories);
		} catch (IOException e) {
			logger.info("Failed to cleanup temporary files of attachment synchronizations.", e);
		}

		logger.info("{} finished.", getClass().getSimpleName());
	}

	private void cleanupAttachmentDirectories(Path dir) {
		try (Stream<Path> list = Files.list(dir)) {
			list
					.filter(path -> Files.isDirectory(path))
					.filter(path -> ActivityLogBasedAttachmentTmpDirectory.AttachmentTmpDirName.isAttachmentDir(path))
					.forEach(this::cleanupAttachmentDirectory);
		} catch (IOException e) {
			logger.info("Failed to cleanup temporary files of attachment synchronizations inside {}", dir, e);
		}
	}

	private void cleanupAttachmentDirectory(Path path) {
		try {
			Long logId = ActivityLogBasedAttachmentTmpDirectory.AttachmentTmpDirName.extractId(path);
			// A directory whose run is still active is left in place so that run keeps its files.
			if (!synchronizationViewService.isRunningByActivityLog(logId)) {
				logger.info("Cleaning up attachment directory: {}", path);
				FileUtils.deleteDirectory(path.toFile());
				logger.info("Cleaned up attachment directory: {}", path);
			}
		} catch (IOException e) {
			logger.info("Failed to cleanup temporary files of attachment synchronizations inside {}", path, e);
		}
	}
}
