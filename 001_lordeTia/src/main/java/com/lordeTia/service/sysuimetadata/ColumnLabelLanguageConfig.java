/*
 * Supplies the preferred and fallback column-label languages from the lordeTia.dataViewer
 * properties, which LabelsFromSysDocumentation lowercases and compares against each row's language
 * when picking one label per element.
 */
package com.lordeTia.service.sysuimetadata;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ColumnLabelLanguageConfig {

    @Value("${lordeTia.dataViewer.preferredColumnLabelsLanguage:null}")
    private String preferredColumnLabelsLanguage;

    @Value("${lordeTia.dataViewer.fallbackColumnLabelsLanguage:null}")
    private String fallbackColumnLabelsLanguage;

    public String preferredColumnLabelsLanguage() {
        return preferredColumnLabelsLanguage;
    }

    public String fallbackColumnLabelsLanguage() {
        return fallbackColumnLabelsLanguage;
    }
}
