/*
 * Plain holder for export metadata: when the export was made, the LordeTia version and the
 * ServiceNow URL; every field starts null and the Date is stored and returned as the same mutable
 * instance.
 */
package com.lordeTia.service.export.dto;

import java.util.Date;

/**
 * DTO for LordeTia export information.
 */
public class ExportInfo {

    private Date exportDate;

    private String lordeTiaVersion;

    private String serviceNowUrl;

    // getters & setters

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public String getLordeTiaVersion() {
        return lordeTiaVersion;
    }

    public void setLordeTiaVersion(String lordeTiaVersion) {
        this.lordeTiaVersion = lordeTiaVersion;
    }

    public String getServiceNowUrl() {
        return serviceNowUrl;
    }

    public void setServiceNowUrl(String serviceNowUrl) {
        this.serviceNowUrl = serviceNowUrl;
    }
}
