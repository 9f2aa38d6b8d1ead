/*
 * Supplies migration input from an H2 file and installation id given by the caller, returning both
 * unchanged and deriving the JDBC URL path from the file's absolute path.
 */
package com.lordeTia.h2migration.impl;

import com.lordeTia.h2migration.InputParams;
import com.lordeTia.system.installation.InstallationId;

import java.io.File;

public class CustomInputParams implements InputParams {

    private final InstallationId installationId;
    private final File h2File;

    public CustomInputParams(File h2File, InstallationId installationId) {
        this.h2File = h2File;
        this.installationId = installationId;
    }

    @Override
    public File getH2DatabaseFile() {
        return h2File;
    }

    /**
     * A trailing .h2.db or .mv.db is stripped, so /data/x.mv.db gives /data/x; a path ending in
     * neither comes back whole.
     */
    @Override
    public String getH2JdbcUrlPath() {
        // lordetia.mv.db or lordetia.h2.db becomes lordetia
        return h2File.getAbsolutePath().replaceAll("\\.h2\\.db$", "").replaceAll("\\.mv\\.db$", "");
    }

    @Override
    public InstallationId getInstallationId() {
        return installationId;
    }
}
