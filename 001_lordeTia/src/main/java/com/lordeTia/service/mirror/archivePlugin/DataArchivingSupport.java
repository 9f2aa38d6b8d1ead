/*
 * Holds one archive setting for a table, read and written as JSON through custom serializer and
 * deserializer classes.
 */
package com.lordeTia.service.mirror.archivePlugin;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = DataArchivingSupportSerializer.class)
@JsonDeserialize(using = DataArchivingSupportDeserializer.class)
public class DataArchivingSupport {

    // save space in json of DataArchivingSupport, @JsonAlias for old values
    @JsonProperty(value = "as")
    @JsonAlias("archiveSettings")
    private ArchiveSettings archiveSettings;

    public DataArchivingSupport(ArchiveSettings archiveSettings) {
        this.archiveSettings = archiveSettings;
    }

    /**
     * Only ENABLED counts as archived; both DISABLED values and a null setting give false.
     */
    public boolean isArchived() {
        return archiveSettings == ArchiveSettings.ENABLED;
    }

    public ArchiveSettings getArchiveSettings() {
        return archiveSettings;
    }

    /**
     * The two DISABLED values separate an archive feature switched off from a table with no
     * archive counterpart.
     */
    public enum ArchiveSettings {
        ENABLED,
        DISABLED_TURNED_OFF,
        DISABLED_TABLE_NOT_ARCHIVED
    }

}
