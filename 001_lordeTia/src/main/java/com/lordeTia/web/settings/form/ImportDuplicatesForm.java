/*
 * Pairs a file reference given as text with the DuplicationResolutionType to apply when importing;
 * both start null.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.service.export.duplication.DuplicationResolutionType;

public class ImportDuplicatesForm {
    /**
     * A plain string, not an uploaded file; nothing here checks that it names an existing file.
     */
    private String fileToImport;
    private DuplicationResolutionType duplicationResolutionType;

    public String getFileToImport() {
        return fileToImport;
    }

    public void setFileToImport(String fileToImport) {
        this.fileToImport = fileToImport;
    }

    public DuplicationResolutionType getDuplicationResolutionType() {
        return duplicationResolutionType;
    }

    public void setDuplicationResolutionType(DuplicationResolutionType duplicationResolutionType) {
        this.duplicationResolutionType = duplicationResolutionType;
    }
}
