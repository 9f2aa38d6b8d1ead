/*
 * The root element of an export document. It pairs export information with the list of
 * synchronizations.
 */
package com.lordeTia.service.export.dto;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LordeTiaExport {

    private ExportInfo exportInfo;

    private ExportedSynchronizations synchronizations;

    public ExportInfo getExportInfo() {
        return exportInfo;
    }

    public void setExportInfo(ExportInfo exportInfo) {
        this.exportInfo = exportInfo;
    }

    /**
     * Each synchronization is written as a synchronization element inside a synchronizations
     * wrapper. A null list leaves the wrapper out.
     */
    @XmlElementWrapper(name = "synchronizations")
    @XmlElement(name = "synchronization", type = ExportedSynchronization.class)
    public ExportedSynchronizations getSynchronizations() {
        return synchronizations;
    }

    public void setSynchronizations(ExportedSynchronizations synchronizations) {
        this.synchronizations = synchronizations;
    }
}
