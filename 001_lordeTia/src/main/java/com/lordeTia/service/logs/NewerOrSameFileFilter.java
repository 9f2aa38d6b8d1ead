package com.lordeTia.service.logs;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Filters files only newer than specified time (<b>including</b> files with the same time).
 */
public class NewerOrSameFileFilter extends AbstractFileFilter {

	private final long date;

	public NewerOrSameFileFilter(long date) {
		this.date = date;
	}

	@Override
	public boolean accept(File file) {
		// This is the exact complement of OlderFileFilter, so files with exactly the given time
		// are accepted here.
		return !FileUtils.isFileOlder(file, date);
	}

	@Override
	public String toString() {
		return super.toString() + "(>=" + date + ")";
	}
}
