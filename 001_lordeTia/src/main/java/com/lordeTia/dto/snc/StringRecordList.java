/*
 * RecordList whose JSON is read by StringRecordListJsonDeserializer; it does not override
 * createNew, so partitions and splits come back as plain RecordList.
 */
package com.lordeTia.dto.snc;

import com.lordeTia.ws.impl.rest.json.deserializers.record_list.StringRecordListJsonDeserializer;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = StringRecordListJsonDeserializer.class)
public class StringRecordList extends RecordList {
}
