/*
 * Builds display-value column definitions for reference columns. It asks DisplayValuesService for
 * the display types of the synchronized table and falls back to the injected default type where
 * none comes back. Because it is marked @Primary, Spring injects it when several beans of a
 * requested type qualify and no qualifier picks one. Each public method makes one service call,
 * passing the table name, its definition type and all original column names.
 */
package com.lordeTia.util;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.displayvalue.DisplayValueColumnsTypes;
import com.lordeTia.service.displayvalue.DisplayValuesService;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class MirrorColumnUtilsImpl extends AbstractMirrorColumnUtilsImpl {
    /**
     * This prefix goes before a reference column's original name to name its display-value column.
     * setDisplayValuesPrefix can replace it later.
     */
    @Value("${mirror.database.displayValuesPrefix}")
    private String displayValuesPrefix;
    @Autowired
    @Qualifier("displayValueSnowDataType")
    private SnowDataType displayValueSnowDataType;
    @Autowired
    private DisplayValuesService displayValuesService;

    public MirrorColumnUtilsImpl() {
    }

    /**
     * This constructor does not set displayValuesService, which both overridden methods call.
     */
    public MirrorColumnUtilsImpl(String displayValuesPrefix, SnowDataType displayValueSnowDataType) {
        this.displayValuesPrefix = displayValuesPrefix;
        this.displayValueSnowDataType = displayValueSnowDataType;
    }

    @Override
    public void replaceReferenceColumnsDefinition(SynchronizationEntity synchronization, MirrorColumns mirrorColumns) {
        String serviceNowTableName = synchronization.getSnowObject().getName();
        SnowEntityDefinitionType type = synchronization.getSnowObject().getType();
        // A single service call covers every column, not only reference columns. The result is
        // read by original column name.
        DisplayValueColumnsTypes tablesToDataTypeMap = displayValuesService.loadDisplayValueColumnTypes(serviceNowTableName, type, mirrorColumns.getOriginalNames());

        // The loop runs by position because changeDataType takes an index. Null slots and
        // non-reference columns are left as they are.
        for (int j = 0; j < mirrorColumns.size(); j++) {
            var mirrorColumn = mirrorColumns.get(j);
            if (mirrorColumn != null && mirrorColumn.isReferenceColumn()) {
                var snowDataType = tablesToDataTypeMap.get(mirrorColumn.getOriginalName());
                // A reference column for which the service returned no type gets the default
                // display type.
                if (snowDataType == null) {
                    snowDataType = displayValueSnowDataType;
                }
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
        String serviceNowTableName = synchronization.getSnowObject().getName();
        SnowEntityDefinitionType type = synchronization.getSnowObject().getType();
        var columnMappingsEntity = synchronization.getColumnMappings();
        // Only reference columns produce output, one new column each.
        var referenceColumns = mirrorColumns.getReferenceColumns();
        var tablesToDataTypeMap = displayValuesService.loadDisplayValueColumnTypes(serviceNowTableName, type, mirrorColumns.getOriginalNames());

        var newMirrorColumnsBuilder = new MirrorColumns.Builder();

        for (var referenceColumn : referenceColumns) {
            var displayValueDataType = tablesToDataTypeMap.get(referenceColumn.getOriginalName());
            // Uses the same fallback as replaceReferenceColumnsDefinition, so both methods agree
            // on a column's type.
            displayValueDataType = displayValueDataType == null ? displayValueSnowDataType : displayValueDataType;
            // displayValuesPrefix + reference column name
            var displayValueColumnName = displayValuesPrefix + referenceColumn.getOriginalName();
            // Example: with prefix "dv_" and column "caller_id", the display name is
            // "dv_caller_id", and the column mappings give the result name for it.
            var resultColumnName = columnMappingsEntity.getName(displayValueColumnName);
            // The mapped type is read under "dv_" plus the original name, whatever prefix is
            // configured.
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
     * Changes the prefix that later calls to createReferenceDisplayColumns use.
     */
    public void setDisplayValuesPrefix(String displayValuesPrefix) {
        this.displayValuesPrefix = displayValuesPrefix;
    }
}
