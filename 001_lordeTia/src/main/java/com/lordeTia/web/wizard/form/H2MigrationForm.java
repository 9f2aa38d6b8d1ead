/*
 * Mutable form bean holding the two H2 file paths entered for a migration.
 */
package com.lordeTia.web.wizard.form;

public class H2MigrationForm {

    private String h2DatabaseFilePath;

    private String h2InstallationIdFilePath;

    public String getH2DatabaseFilePath() {
        return h2DatabaseFilePath;
    }

    public void setH2DatabaseFilePath(String h2DatabaseFilePath) {
        this.h2DatabaseFilePath = h2DatabaseFilePath;
    }

    public String getH2InstallationIdFilePath() {
        return h2InstallationIdFilePath;
    }

    public void setH2InstallationIdFilePath(String h2InstallationIdFilePath) {
        this.h2InstallationIdFilePath = h2InstallationIdFilePath;
    }

}
