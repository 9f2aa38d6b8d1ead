/*
 * Accepts a file only when its whole name matches the regular expression (String.matches, not a
 * substring search), and rejects a null file.
 */
package com.lordeTia.service.logs;

import java.io.File;

import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * File filter accepting files whose name matches a regular expression.
 */
public class NameRegexpFileFilter extends AbstractFileFilter {

	private final String regexp;

	public NameRegexpFileFilter(String regexp) {
		this.regexp = regexp;
	}

	@Override
	public boolean accept(File file) {
		// For example, "\\d+\\.log" accepts "42.log" but rejects "a42.log".
		return file != null && file.getName() != null && file.getName()
				.matches(regexp);
	}

	@Override
	public String toString() {
		return super.toString() + "(matches" + regexp + ")";
	}
}
