/*
 * Builds display-value column definitions for reference columns. Each column's display type comes
 * from the columns stored with the synchronization's snow object, not from a service lookup. Both
 * public methods resolve the type the same way through snowColumnToDvSnowDataType, which falls
 * back to the injected default display type. The bean is registered under the name
 * "mirrorColumnUtilsDb", so callers pick it by qualifier.
 */
package com.lordeTia.util;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.strategy.Strategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("mirrorColumnUtilsDb")
public class MirrorColumnUtilsDbImpl extends AbstractMirrorColumnUtilsImpl {
    /**
     * This prefix goes before a reference column's original name to form the name of its
     * display-value column.
     */
    @Value("${mirror.database.displayValuesPrefix}")
    private String displayValuesPrefix;
    @Autowired
    protected Strategy strategy;
    @Autowired
    @Qualifier("displayValueSnowDataType")
    private SnowDataType displayValueSnowDataType;

    public MirrorColumnUtilsDbImpl() {
    }

    /**
     * Sets the prefix and the fallback type directly, without Spring injection.
     */
    public MirrorColumnUtilsDbImpl(String displayValuesPrefix, SnowDataType displayValueSnowDataType) {
        this.displayValuesPrefix = displayValuesPrefix;
        this.displayValueSnowDataType = displayValueSnowDataType;
    }

    @Override
    public void replaceReferenceColumnsDefinition(SynchronizationEntity synchronization, MirrorColumns mirrorColumns) {
        // Maps each column's original name to its stored snow column, which carries the display
        // type, length and array flag.
        var referenceColumnsToDvDataTypesMap = synchronization.getSnowObject().getColumnsMap();

        // An index loop is needed because changeDataType addresses columns by position.
        for (int j = 0; j < mirrorColumns.size(); j++) {
            var mirrorColumn = mirrorColumns.get(j);
            // Null slots and non-reference columns keep their current type.
            if (mirrorColumn != null && mirrorColumn.isReferenceColumn()) {
                var snowColumn = referenceColumnsToDvDataTypesMap.get(mirrorColumn.getOriginalName());
                var snowDataType = snowColumnToDvSnowDataType(snowColumn);
                mirrorColumns.changeDataType(j, snowDataType);
            }
        }
    }

    /**
     * Creates columns for display value columns
     *
     * @param synchronization env of current sync
     * @param mirrorColumns   columns from which new columns will be created - only reference columns are taken in to count
     * @return new instances of MirrorColumns only for display values parameter columns (reference columns)
     */
    @Override
    public MirrorColumns createReferenceDisplayColumns(SynchronizationEntity synchronization, MirrorColumns mirrorColumns) {
        // Each reference column yields one new column. Other columns of the input are not copied
        // into the result.
        var columnMappingsEntity = synchronization.getColumnMappings();
        var referenceColumns = mirrorColumns.getReferenceColumns();
        var referenceColumnsToDvDataTypesMap = synchronization.getSnowObject().getColumnsMap();
        var newMirrorColumnsBuilder = new MirrorColumns.Builder();

        for (var referenceColumn : referenceColumns) {
            var snowColumn = referenceColumnsToDvDataTypesMap.get(referenceColumn.getOriginalName());
            var displayValueDataType = snowColumnToDvSnowDataType(snowColumn);
            // displayValuesPrefix + reference column name
            var displayValueColumnName = displayValuesPrefix + referenceColumn.getOriginalName();
            // The name returned by the column mappings becomes the column's first field, and the
            // unmapped display name is kept as the second.
            var resultColumnName = columnMappingsEntity.getName(displayValueColumnName);
            // The mapped type is looked up under a fixed "dv_" plus the original name, whatever
            // displayValuesPrefix is set to.
            var newMirrorColumn = new MirrorColumn(
                    resultColumnName,
                    displayValueColumnName,
                    displayValueDataType.getTypeName(),
                    displayValueDataType.getLength(),
                    true,
                    true,
                    displayValueDataType.isArray(),
                    columnMappingsEntity.getType("dv_" + referenceColumn.getOriginalName()),
                    MirrorColumn.AuditColumn.NONE);

            newMirrorColumnsBuilder.add(newMirrorColumn);
        }

        return newMirrorColumnsBuilder.build();
    }

    /**
     * Example: a stored column with dvType set gives a new SnowDataType built from its dvType,
     * dvLength and array flag. A missing column, or one without a dvType, gets
     * displayValueSnowDataType instead.
     */
    private SnowDataType snowColumnToDvSnowDataType(SnowColumnEntity snowColumn) {
        SnowDataType snowDataType = displayValueSnowDataType;
        if (snowColumn != null && snowColumn.getDvType() != null) {
            snowDataType = new SnowDataType(
                    snowColumn.getDvType(),
                    snowColumn.getDvLength(),
                    snowColumn.isDvIsArrayType());
        }
        return snowDataType;
    }
}
