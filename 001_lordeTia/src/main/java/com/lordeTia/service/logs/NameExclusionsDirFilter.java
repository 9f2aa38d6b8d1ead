package com.lordeTia.service.logs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Accepts the sub-directories whose name is not one of the excluded names.
 */
public class NameExclusionsDirFilter implements FilenameFilter {

    private final Set<String> excludedNames;

    public NameExclusionsDirFilter(Collection<String> excludedNames) {
        this.excludedNames = new HashSet<>(excludedNames);
    }

    @Override
    public boolean accept(File dir, String name) {
        return new File(dir, name).isDirectory() && !excludedNames.contains(name);
    }
}
