/*
 * Carries an uploaded Spring MultipartFile together with the DuplicationResolutionType to apply,
 * so an upload and its resolution choice are bound as one object.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.service.export.duplication.DuplicationResolutionType;

import org.springframework.web.multipart.MultipartFile;

public class ImportForm {
    /**
     * Null until bound; this form neither reads nor checks the upload's content or size.
     */
    private MultipartFile file;
    private DuplicationResolutionType duplicationResolutionType;

    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public DuplicationResolutionType getDuplicationResolutionType() {
        return duplicationResolutionType;
    }

    public void setDuplicationResolutionType(DuplicationResolutionType duplicationResolutionType) {
        this.duplicationResolutionType = duplicationResolutionType;
    }
}
