/*
 * Rebuilds a CleanAndSyncToTmpTable from resume-state JSON by parsing the stored option text with
 * UseTmpTablesOptions. It then binds that option to the sync of the job data currently in
 * MirrorJobDataHolder. It is the read side of CleanAndSyncToTmpTableSerializer, which writes only
 * the option, so the sync has to come from the holder. Deserialization must therefore run while
 * job data is set there, which ResumeState.restoreState arranges.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTableImpl;
import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

@Component
public class CleanAndSyncToTmpTableDeserializer extends ValueDeserializer<CleanAndSyncToTmpTable> {

    private final MirrorJobDataHolder mirrorJobDataHolder;

    @Autowired
    public CleanAndSyncToTmpTableDeserializer(MirrorJobDataHolder mirrorJobDataHolder) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    @Override
    public CleanAndSyncToTmpTable deserialize(JsonParser parser, DeserializationContext ctxt) throws JacksonException {
        Assert.notNull(mirrorJobDataHolder.get().getSync(),
            "Resume state deserialization must be run inside a running synchronization.");
        String value = JsonDeserializerHelper.getValue(parser.readValueAsTree(), parser);
        return deserializeInternal(value);
    }

    @Override
    public CleanAndSyncToTmpTable getNullValue(DeserializationContext ctxt) {
        return deserializeInternal(null);
    }

    /**
     * Any exception thrown by option parsing or by the constructor becomes a LordeTiaException
     * that carries the raw value but not the cause.
     */
    private CleanAndSyncToTmpTableImpl deserializeInternal(String value) {
        try {
            final UseTmpTablesOption useTmpTablesOption = UseTmpTablesOptions.INSTANCE.deserialize(value);
            return new CleanAndSyncToTmpTableImpl(useTmpTablesOption, mirrorJobDataHolder.get().getSync());
        } catch (Exception e) {
            throw new LordeTiaException("Failed to parse CleanAndSyncToTmpTable: " + value);
        }
    }
}
