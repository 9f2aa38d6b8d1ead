/*
 * Derives migration input from the lordeTia.dataDir property. The base path is dataDir plus
 * /h2/lordetia. The database file is that path plus .mv.db if such a file exists, and otherwise
 * that path plus .h2.db. Each call builds a new InstallationId.
 */
package com.lordeTia.h2migration.impl;

import com.lordeTia.h2migration.InputParams;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.system.installation.InstallationId;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.io.File;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DefaultInputParams implements InputParams {

    private final PropertiesAccessor propertiesAccessor;

    /**
     * The .h2.db file is returned without checking that it exists, so a missing database still
     * yields a File.
     */
    public File getH2DatabaseFile() {
        File file = getFile(".mv.db");
        if (file.exists()) {
            return file;
        } else {
            return getFile(".h2.db");
        }
    }

    private File getFile(String suffix) {
        String location = getH2JdbcUrlPath() + suffix;
        // Normalization runs on the full path after the suffix is appended, not on the base path
        // alone.
        location = new DirectoryPathNormalizer().normalize(location);
        return new File(location);
    }

    /**
     * Extensionless base path, e.g. dataDir /opt/sm gives /opt/sm/h2/lordetia. getFile appends a
     * suffix before normalizing.
     */
    public String getH2JdbcUrlPath() {
        return propertiesAccessor.getProperty("lordeTia.dataDir") + "/h2/lordetia";
    }

    public InstallationId getInstallationId() {
        return new InstallationId();
    }
}
