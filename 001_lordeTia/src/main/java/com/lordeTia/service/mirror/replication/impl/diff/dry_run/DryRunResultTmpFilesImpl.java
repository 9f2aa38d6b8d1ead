/*
 * Manages one temporary file per result type for a synchronization in the configured directory,
 * named syncId-type. init creates the directory and any missing files, and opens an appending CSV
 * writer for each type. getFile and getWriter throw until init has completed. close closes every
 * writer, and delete removes the files for a sync id without needing init. Files are opened for
 * append and never truncated here, so content from an earlier run with the same sync id remains
 * unless delete ran first.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DryRunResultTmpFilesImpl implements DryRunResultTmpFiles
{
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Sync id 7 with UPDATE gives "7-update".
	 */
	private static final String DRY_RUN_FILE_PATTERN = "%s-%s";


	private final String tmpDir;

	/**
	 * Set only after every type is mapped, so if init fails partway, getFile and getWriter keep
	 * throwing.
	 */
	private boolean initialized = false;
	private final Map<DryRunResultType, File> fileMap = new EnumMap<>(DryRunResultType.class);
	private final Map<DryRunResultType, DryRunTempResultWriter> writerMap = new EnumMap<>(DryRunResultType.class);


	public DryRunResultTmpFilesImpl(String tmpDir)
	{
		this.tmpDir = tmpDir;
	}


	@Override
	public void init(Long syncId) throws IOException
	{
		File tmpFolder = getTmpFolder();

		// The directory is created first so the files below have a parent.
		FileSystemUtils.createDirectories(tmpFolder.toPath());

		List<DryRunFile> files = getFiles(syncId, tmpFolder);

		for (DryRunFile dryRunFile : files)
		{
			if (!dryRunFile.file.exists())
			{
				//noinspection ResultOfMethodCallIgnored
				dryRunFile.file.createNewFile();
			}

			fileMap.put(dryRunFile.type, dryRunFile.file);
			// Append mode keeps any existing content.
			writerMap.put(dryRunFile.type, new CsvDryRunTempResultWriter(new FileOutputStream(dryRunFile.file, true)));
		}

		initialized = true;
	}


	@Override
	public File getFile(DryRunResultType resultType)
	{
		checkInitialized();
		return fileMap.get(resultType);
	}


	@Override
	public DryRunTempResultWriter getWriter(DryRunResultType resultType)
	{
		checkInitialized();

		return writerMap.get(resultType);
	}


	@Override
	public int delete(Long syncId)
	{
		File tmpFolder = getTmpFolder();

		// A missing directory means nothing to delete; 0 is returned and the directory is not
		// created.
		if (!tmpFolder.exists())
		{
			return 0;
		}

		int deleted = 0;
		List<DryRunFile> dryRunFiles = getFiles(syncId, tmpFolder);

		for (var dryRunFile : dryRunFiles)
		{
			try
			{
				// The count rises only when the file existed and delete returned true; failures
				// are logged at info and skipped.
				if (dryRunFile.file.exists() && dryRunFile.file.delete())
				{
					deleted++;
				}
			}
			catch (Exception e)
			{
				logger.info("Failed to delete temporary file {}", dryRunFile.file.getAbsolutePath(), e);
			}
		}

		return deleted;
	}


	@Override
	public void close() throws IOException
	{
		// Each writer is closed on its own, so one failing close does not stop the rest, and
		// failures are logged, not rethrown. Before init the map is empty, so nothing happens.
		for (DryRunTempResultWriter writer : writerMap.values())
		{
			try
			{
				writer.close();
			}
			catch (Exception e)
			{
				logger.info("Failed to close an output stream.", e);
			}
		}
	}


	void checkInitialized()
	{
		if (!initialized)
		{
			throw new LordeTiaException("Dry Run temporary files have not been initialized.");
		}
	}


	private File getTmpFolder()
	{
		return new File(tmpDir);
	}



	private List<DryRunFile> getFiles(Long syncId, File tmpFolder)
	{
		DryRunResultType[] dryRunResultTypes = DryRunResultType.values();
		List<DryRunFile> files = new ArrayList<>(dryRunResultTypes.length);

		for (DryRunResultType resultType : dryRunResultTypes)
		{
			// Lowercased enum name; sync id 3 with INSERT gives "3-insert".
			String fileName = String.format(DRY_RUN_FILE_PATTERN, syncId, resultType.name().toLowerCase());
			files.add(new DryRunFile(resultType, new File(tmpFolder, fileName)));
		}
		return files;
	}


	private static class DryRunFile
	{
		private final DryRunResultType type;
		private final File file;


		public DryRunFile(DryRunResultType type, File file)
		{
			this.type = type;
			this.file = file;
		}
	}
}
