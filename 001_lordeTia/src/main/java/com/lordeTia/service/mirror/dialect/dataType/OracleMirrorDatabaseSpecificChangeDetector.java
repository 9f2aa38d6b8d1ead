/*
 * Detects column type changes that the mirror table cannot take in place. Both the old and the new
 * column definition are converted to mirror types through the injected embedded converter with
 * default options. A change from varchar2 to CLOB yields a description saying the mirror table
 * must be dropped; any other pair yields an empty ChangeDescriptions. The converter is
 * field-injected, so getChanges only works on a wired instance.
 */
package com.lordeTia.service.mirror.dialect.dataType;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescriptions;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.NotDoableWithoutDroppingMirrorDbChangeDescription;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.Assert;

/**
 * These ones:
 * "varchar2" -> CLOB
 */
public class OracleMirrorDatabaseSpecificChangeDetector implements MirrorDatabaseSpecificChangeDetector {

    private static final String TYPE_VARCHAR2 = "varchar2";
    private static final String TYPE_CLOB = "CLOB";

    @Autowired
    @Qualifier("embeddedDataTypeConverter")
    private DataTypeConverter converter;

    @Override
    public ChangeDescriptions getChanges(SnowColumnEntity oldColumn, SnowColumnEntity newColumn) {
        // Both columns are required; Assert throws IllegalArgumentException with the given message
        // on null.
        Assert.notNull(oldColumn, "Previous column must not be null.");
        Assert.notNull(newColumn, "New column must not be null.");

        final SnowDataType snowDataTypeOldColumn = new SnowDataType(oldColumn.getType(), oldColumn.getLength(), oldColumn.isArrayType());
        final SnowDataType snowDataTypeNewColumn = new SnowDataType(newColumn.getType(), newColumn.getLength(), newColumn.isArrayType());

        // DataTypeConverterOptions.DEFAULT is used, so no per-sync index type or Iceberg setting
        // affects the types being compared.
        final MirrorDataType convertedOldColumn = converter.convert(snowDataTypeOldColumn, oldColumn.getName(), oldColumn.getTypeMappingAsString(), DataTypeConverterOptions.DEFAULT);
        final MirrorDataType convertedNewColumn = converter.convert(snowDataTypeNewColumn, newColumn.getName(), newColumn.getTypeMappingAsString(), DataTypeConverterOptions.DEFAULT);

        final ChangeDescriptions changeDescriptions = new ChangeDescriptions();

        // The string comparisons are case-sensitive: the old type must be exactly "varchar2" and
        // the new exactly "CLOB". For example, an old type named "VARCHAR2" produces no change
        // description.
        if (TYPE_VARCHAR2.equals(convertedOldColumn.getTypeName()) && TYPE_CLOB.equals(convertedNewColumn.getTypeName())) {
            changeDescriptions.add(new NotDoableWithoutDroppingMirrorDbChangeDescription(TYPE_VARCHAR2, TYPE_CLOB));
        }

        return changeDescriptions;
    }

}
