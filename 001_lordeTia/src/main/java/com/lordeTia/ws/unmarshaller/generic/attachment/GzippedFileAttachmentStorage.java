/*
 * Writes attachment chunks into one file per sysId inside the attachment temp directory and
 * returns that file's absolute path. Position 0 truncates the file and any other position appends,
 * so chunks must arrive in order starting at 0 for the file to come out whole. The byte form wraps
 * the array in a stream and follows the same path. Directory or file creation failures and write
 * failures are rethrown as LordeTiaException.
 */
package com.lordeTia.ws.unmarshaller.generic.attachment;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.attachment.logger.AttachmentLogger;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GzippedFileAttachmentStorage implements AttachmentStorage {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final AttachmentTmpDirectory attachmentTmpDirectory;

	private final AttachmentLogger attachmentLogger;

	public GzippedFileAttachmentStorage(final AttachmentTmpDirectory attachmentTmpDirectory,
	                                    final AttachmentLogger attachmentLogger) {
		this.attachmentTmpDirectory = attachmentTmpDirectory;
		this.attachmentLogger = attachmentLogger;
	}

	@Override
	public String store(final String sysId, final byte[] value, final int position) {
		return store(sysId, new ByteArrayInputStream(value), position);
	}

	@Override
	public String store(final String sysId, final InputStream inputStream, final int position) {
		File file = attachmentTmpDirectory.getGzippedFileBySysId(sysId);
		final boolean isFirstChunk = position == 0;
		if (logger.isTraceEnabled()) {
			logger.info("File: {}, {}", file.getName(), file.getAbsolutePath());
			logger.info("SysId: {}, Position: {}, First chunk: {}", sysId, position, isFirstChunk);
		}

		try {
			FileSystemUtils.createDirectories(file.getParentFile().toPath());

			// The file is created up front so it exists even when the incoming stream is empty; an
			// existing file is kept here and truncated below only for position 0.
			if (!file.exists() && !file.createNewFile()) {
				throw new LordeTiaException("Failed to create an attachment file '" + file.getAbsolutePath() + "'.");
			}
		} catch (final Exception exception) {
			throw new LordeTiaException("Failed to create an attachment file '" + file.getAbsolutePath() + "'.",
					exception);
		}

		final boolean append = !isFirstChunk;
		// Binding inputStream in the try-with-resources closes the caller's stream after copying,
		// whether the copy succeeds or fails.
		try (InputStream is = inputStream;
		     FileOutputStream fileOutputStream = new FileOutputStream(file, append)) {
			IOUtils.copy(inputStream, fileOutputStream);
			attachmentLogger.gzippedDataWrittenToFile(sysId, file, position, append);
		} catch (final IOException ioException) {
			throw new LordeTiaException("Unable to create temporary file for attachments.", ioException);
		}

		return file.getAbsolutePath();
	}

}
