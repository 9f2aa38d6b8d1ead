/*
 * Collects dry-run ids for each result type in temporary files, then builds one final file with a
 * titled section for inserts, updates and deletes, in that order. write sends each batch to the
 * temporary writer for its type. close flushes those writers, so it needs to run before
 * copyToFinalFile for the copy to see every id. copiedToFinalFile reports whether assembly
 * finished.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.IOUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CsvsFileDryRunResultWriter implements DryRunResultWriter
{
	private static final String LINE_ENDING = "\r\n";


	private final DryRunResultTmpFiles resultTmpFiles;
	private final DryRunResultFile dryRunResultFile;

	private boolean copiedToFinalFile = false;


	public CsvsFileDryRunResultWriter(DryRunResultTmpFiles resultTmpFiles, DryRunResultFile dryRunResultFile)
	{
		this.resultTmpFiles = resultTmpFiles;
		this.dryRunResultFile = dryRunResultFile;
	}


	@Override
	public void write(DryRunResultType resultType, Collection<String> sysIds)
	{
		try
		{
			// Wraps any failure, including a checked IOException or the error raised when the
			// temporary files were never initialized, in the unchecked LordeTiaException, because
			// the interface method declares none.
			resultTmpFiles.getWriter(resultType).write(sysIds);
		}
		catch (Exception e)
		{
			throw new LordeTiaException("Failed to write dry run result.", e);
		}
	}


	@Override
	public void close() throws IOException
	{
		resultTmpFiles.close();
	}


	@Override
	public void copyToFinalFile() throws IOException
	{
		// A plain FileOutputStream creates the final file or truncates an existing one before the
		// sections are written.
		try (FileOutputStream os = new FileOutputStream(dryRunResultFile.getFile()))
		{
			writeResultType("To insert", DryRunResultType.INSERT, os);
			writeResultType("To update", DryRunResultType.UPDATE, os);
			writeResultType("To delete", DryRunResultType.DELETE, os);
		}

		// Set only after all three sections are written and the stream is closed; an IOException
		// leaves it false.
		copiedToFinalFile = true;
	}


	private void writeResultType(String title, DryRunResultType resultType, OutputStream outputStream) throws IOException
	{
		// Each section is the title, ": " and CRLF, then the comma-separated ids copied byte for
		// byte, then another CRLF.
		IOUtils.write(title + ": " + LINE_ENDING, outputStream, StandardCharsets.UTF_8);
		try (InputStream is = new FileInputStream(resultTmpFiles.getFile(resultType)))
		{
			IOUtils.copyLarge(is, outputStream);
		}
		IOUtils.write(LINE_ENDING, outputStream, StandardCharsets.UTF_8);
	}


	@Override
	public boolean copiedToFinalFile()
	{
		return copiedToFinalFile;
	}
}
