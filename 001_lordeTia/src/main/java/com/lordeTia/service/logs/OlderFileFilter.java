package com.lordeTia.service.logs;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Filters files older than specified time (excluding files with the same time).
 */
public class OlderFileFilter extends AbstractFileFilter {

	private final long date;

	public OlderFileFilter(long date) {
		this.date = date;
	}

	@Override
	public boolean accept(File file) {
		// The comparison is strict: a file whose modification time equals the given time is not
		// older and is kept.
		return FileUtils.isFileOlder(file, date);
	}

	@Override
	public String toString() {
		return super.toString() + "(<" + date + ")";
	}
}
