/*
 * Record list for attachment records; it is deserialized by its own JSON deserializer and
 * otherwise behaves as a RecordList.
 */
package com.lordeTia.dto.snc;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.ws.impl.rest.json.deserializers.record_list.AttachmentRecordListJsonDeserializer;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = AttachmentRecordListJsonDeserializer.class)
public class AttachmentRecordList extends RecordList {

    public AttachmentRecordList() {
    }

    public AttachmentRecordList(MirrorColumns columns) {
        super(columns);
    }

    /**
     * With this factory override, any RecordList code that calls createNew gets an
     * AttachmentRecordList with the given mirror columns.
     */
    @Override
    protected RecordList createNew(MirrorColumns mirrorColumns) {
        return new AttachmentRecordList(mirrorColumns);
    }
}
