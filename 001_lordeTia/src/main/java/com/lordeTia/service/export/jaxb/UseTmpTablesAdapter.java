/*
 * Converts the temporary-table option to and from XML text by delegating both directions to the
 * shared UseTmpTablesOptions instance, so reading and writing use one serializer.
 */
package com.lordeTia.service.export.jaxb;

import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB Adapter between string and {@link UseTmpTablesOption}.
 */
public class UseTmpTablesAdapter extends XmlAdapter<String, UseTmpTablesOption> {

    @Override
    public UseTmpTablesOption unmarshal(String input) throws Exception {
        // Parsing rules and failures on bad input are those of deserialize.
        return UseTmpTablesOptions.INSTANCE.deserialize(input);
    }

    @Override
    public String marshal(UseTmpTablesOption useTmpTablesOption) throws Exception {
        return UseTmpTablesOptions.INSTANCE.serialize(useTmpTablesOption);
    }

}
