/*
 * Writes a CleanAndSyncToTmpTable to JSON as only its UseTmpTablesOption and drops the sync it is
 * bound to. A null object is written as UseTmpTablesOption.NO rather than as JSON null.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class CleanAndSyncToTmpTableSerializer extends ValueSerializer<CleanAndSyncToTmpTable> {

    public CleanAndSyncToTmpTableSerializer() {
        super();
    }

    @Override
    public void serialize(CleanAndSyncToTmpTable value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        gen.writePOJO(value == null ? UseTmpTablesOption.NO : value.getOption());
    }
}
