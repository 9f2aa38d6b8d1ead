/*
 * Walks a condition tree depth-first and turns each item into zero or more SqlParameterValue
 * bindings, typed by the column's JDBC type. collect starts the walk, and collectGroup recurses
 * through nested groups in list order. collectItem asks itemValue for an item's value, and
 * addValue expands that value into bindings. JDBC placeholders are positional, so an operator that
 * writes a ? with no value here, or the reverse, shifts every later binding.
 */
package com.lordeTia.mirrordb.utils.filter;

import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.mirrordb.dialect.Capabilities;
import com.lordeTia.mirrordb.dialect.Syntax;
import com.lordeTia.mirrordb.dialect.like.LikeOperator;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypes;
import com.lordeTia.service.mirror.dialect.data.converter.value.StringBooleanToZeroOneConverter;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.util.Assert;

/**
 * Collects parameter values from condition tree in same order as ConditionSqlBuilder emits them
 * @see ConditionSqlBuilder
 */
class ConditionParamsCollector {

    /**
     * Sentinel distinct from null, so an operator that binds nothing can be told apart from one
     * whose value is null.
     */
    private static final Object NO_VALUE = new Object();

    private final LikeOperator likeOperator;
    private final Capabilities.TimestampTreatment timestampTreatment;
    private final FilterValueFormatter formatter;
    /**
     * Used only for BOOLEAN conditions on numeric column types, see addValue.
     */
    private final StringBooleanToZeroOneConverter booleanConverter = new StringBooleanToZeroOneConverter();

    ConditionParamsCollector(LikeOperator likeOperator, Capabilities.TimestampTreatment timestampTreatment, FilterValueFormatter formatter) {
        this.likeOperator = likeOperator;
        this.timestampTreatment = timestampTreatment;
        this.formatter = formatter;
    }

    List<SqlParameterValue> collect(ConditionGroup conditionGroup, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        List<SqlParameterValue> params = new ArrayList<>();
        collectGroup(conditionGroup, params, columnsAndJdbcTypes);
        return params;
    }

    /**
     * @param group the group to walk; a null group or a null condition list contributes no parameters
     */
    private void collectGroup(ConditionGroup group, List<SqlParameterValue> params, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        if (group == null || group.getGroup() == null) {
            return;
        }
        // Children are visited in list order, the same order ConditionSqlBuilder joins them in.
        // Any Condition that is neither an item nor a group is passed over.
        for (Condition condition : group.getGroup()) {
            if (condition instanceof ConditionItem item) {
                collectItem(item, params, columnsAndJdbcTypes);
            } else if (condition instanceof ConditionGroup nested) {
                collectGroup(nested, params, columnsAndJdbcTypes);
            }
        }
    }

    private void collectItem(ConditionItem item, List<SqlParameterValue> params, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        Object value = itemValue(item, columnsAndJdbcTypes);
        if (value != NO_VALUE) {
            addValue(params, item, columnsAndJdbcTypes, value);
        }
    }

    /**
     * @return the bound value, or {@link #NO_VALUE} if the operator consumes no value
     */
    private Object itemValue(ConditionItem item, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        String columnName = item.getEntry().getColumnName();
        ConditionOperator operator = item.getOperator();

        return switch (operator) {
            // The extracted values go to formatValue together here, while the IN branch formats
            // each element on its own.
            case EQUAL, NOT_EQUAL -> formatter.formatValue(formatter.extractValues(item.getValueAsString()), columnName, columnsAndJdbcTypes);
            case GT, AFTER, GE, AT_OR_AFTER, LT, BEFORE, LE, AT_OR_BEFORE -> formatter.rangeComparisonValue(item, columnsAndJdbcTypes);
            // Escaping runs before the % wildcards are added, so the added wildcards stay active.
            // LIKE matches anywhere, STARTS_WITH at the start, ENDS_WITH at the end; an empty
            // value still binds "%%" for its one placeholder.
            case LIKE, NOT_LIKE -> "%" + escapedLikeValue(item) + "%";
            case STARTS_WITH -> escapedLikeValue(item) + "%";
            case ENDS_WITH -> "%" + escapedLikeValue(item);
            // These operators compile to SQL with no placeholder (null checks, fixed predicates or
            // a second column), so they bind nothing.
            case IS_EMPTY,
                    IS_NOT_EMPTY,
                    IS_EMPTY_STRING,
                    IS_NULL,
                    IS_NOT_NULL,
                    IS_ANYTHING,
                    IS_TRUE,
                    IS_FALSE,
                    IS_SAME,
                    IS_DIFFERENT,
                    GT_FIELD,
                    GT_OR_EQUALS_FIELD,
                    LT_FIELD,
                    LT_OR_EQUALS_FIELD -> NO_VALUE;
            // One binding per extracted value; the builder emits getValueCount() placeholders for
            // the same item, so the two counts must agree.
            case IS_ONE_OF, IN, IS_NOT_ONE_OF, NOT_IN -> Arrays.stream(formatter.extractValues(item.getValueAsString()))
                    .map(it -> formatter.formatValue(it, columnName, columnsAndJdbcTypes))
                    .collect(Collectors.toCollection(ArrayList::new));
            // Must give the two bounds for the builder's BETWEEN ? AND ? or NOT BETWEEN ? AND ?.
            case ON, NOT_ON -> formatter.dateRangeValues(item, columnsAndJdbcTypes);
            // Date items get date-range handling and others get plain bounds; either way the
            // builder's two placeholders need two values.
            case BETWEEN -> formatter.isDateType(item)
                    ? formatter.dateRangeValues(item, columnsAndJdbcTypes) : formatter.boundsValues(item, columnsAndJdbcTypes);
            default -> throw new IllegalArgumentException("Unsupported operator: " + operator);
        };
    }

    private String escapedLikeValue(ConditionItem item) {
        return likeOperator.escape(formatter.formatAsStringValue(item.getValueAsString()));
    }

    private void addValue(List<SqlParameterValue> params, ConditionItem item, ColumnsAndJdbcTypes columnsAndJdbcTypes, Object value) {
        // The SQL type is resolved per column, not per value, so every element of a collection
        // shares it.
        Integer vendorTypeNumber = vendorTypeNumber(columnsAndJdbcTypes, item.getEntry().getColumnName());
        // Collections are flattened into one binding per element, one for each ? in the IN list or
        // range.
        if (value instanceof Collection<?> collection) {
            collection.forEach(it -> params.add(new SqlParameterValue(vendorTypeNumber, it)));
        } else if (item.getEntry().getType() == ConditionType.BOOLEAN && Syntax.isNumericJdbcType(vendorTypeNumber) && value != null) {
            params.add(new SqlParameterValue(vendorTypeNumber, booleanConverter.convertValue(value.toString())));
        } else {
            params.add(new SqlParameterValue(vendorTypeNumber, value));
        }
    }

    private Integer vendorTypeNumber(ColumnsAndJdbcTypes columnsAndJdbcTypes, String columnName) {
        JDBCType jdbcType = columnsAndJdbcTypes.get(columnName);
        // A column missing from columnsAndJdbcTypes fails fast with IllegalArgumentException
        // rather than binding an untyped value.
        Assert.notNull(jdbcType, "Column type not found for: " + columnName);

        // With AS_STRING treatment only TIMESTAMP columns are rebound as VARCHAR; every other type
        // keeps its own vendor number.
        if (timestampTreatment == Capabilities.TimestampTreatment.AS_STRING && jdbcType == JDBCType.TIMESTAMP) {
            return JDBCType.VARCHAR.getVendorTypeNumber();
        }

        return jdbcType.getVendorTypeNumber();
    }
}
