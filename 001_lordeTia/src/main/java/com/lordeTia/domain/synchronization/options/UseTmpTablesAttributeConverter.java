/*
 * Maps the temp-table option to and from a database string column for JPA by delegating to the
 * shared UseTmpTablesOptions instance.
 */
package com.lordeTia.domain.synchronization.options;

import jakarta.persistence.AttributeConverter;

public class UseTmpTablesAttributeConverter implements AttributeConverter<UseTmpTablesOption, String> {

    @Override
    public String convertToDatabaseColumn(UseTmpTablesOption attribute) {
        return UseTmpTablesOptions.INSTANCE.serialize(attribute);
    }

    @Override
    public UseTmpTablesOption convertToEntityAttribute(String dbData) {
        // Reading accepts short names, enum names, true/false and ENABLED/DISABLED, and falls back
        // to NO for unknown text.
        return UseTmpTablesOptions.INSTANCE.deserialize(dbData);
    }
}
