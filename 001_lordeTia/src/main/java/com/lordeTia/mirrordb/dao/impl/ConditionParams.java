/*
 * Builds named SQL parameter values for the literal operands of a condition tree, giving each the
 * JDBC type of the column it is compared with. The column types come from a
 * LazyColumnsAndJdbcTypes wrapped around the supplier, and each call to get walks the tree again,
 * numbering parameters in depth-first order.
 */
package com.lordeTia.mirrordb.dao.impl;

import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.ConditionExpression;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.OperandType;
import com.lordeTia.dao.conditions.StringOperand;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypes;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.dto.LazyColumnsAndJdbcTypes;

import java.sql.JDBCType;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.jdbc.core.SqlParameterValue;

public class ConditionParams {

    private final ColumnsAndJdbcTypes columnsAndJdbcTypes;
    private final ConditionExpression conditions;

    public ConditionParams(ConditionExpression conditions, Supplier<ColumnsFromDb> existingColumnsSupplier) {
        this.columnsAndJdbcTypes = new LazyColumnsAndJdbcTypes(existingColumnsSupplier);
        this.conditions = conditions;
    }

    public Map<String, SqlParameterValue> get() {
        return get(type -> Map.of());
    }

    /**
     * Numbering restarts at 1 on every call; the function's extra parameters are added after the
     * condition ones and replace any entry with the same name.
     */
    public Map<String, SqlParameterValue> get(Function<ColumnsAndJdbcTypes, Map<String, SqlParameterValue>> additionalParams) {
        Map<String, SqlParameterValue> params = new HashMap<>();
        AtomicInteger paramNumber = new AtomicInteger(0);
        process(conditions, this.columnsAndJdbcTypes, params, paramNumber);

        params.putAll(additionalParams.apply(this.columnsAndJdbcTypes));

        return params;
    }

    private void process(ConditionExpression conditionExpression, ColumnsAndJdbcTypes columnsAndJdbcTypes,
                         Map<String, SqlParameterValue> params, AtomicInteger paramNumber) {
        if (conditionExpression instanceof Condition condition) {
            // Only a column on the left compared with a VALUE or ARRAY on the right yields a
            // parameter; other conditions, including those with a null right side, leave the
            // counter unchanged. For a = 5, then a condition with a null right side, then c = 'x',
            // a gets number 1 and c gets number 2.
            if (condition.getLeft() instanceof StringOperand leftStringOperand &&
                    condition.getRight() != null && (condition.getRight().getType() == OperandType.VALUE || condition.getRight().getType() == OperandType.ARRAY)) {
                JDBCType jdbcType = columnsAndJdbcTypes.get(leftStringOperand.getValue());

                SqlParameterValue value = new SqlParameterValue(
                        jdbcType.getVendorTypeNumber(),
                        jdbcType.getName(),
                        condition.getRight().getValue());
                // Names come from Dialect.Params.name, so any SQL that refers to them must number
                // its placeholders in this same traversal order.
                params.put(Dialect.Params.name(paramNumber.incrementAndGet()), value);
            }
        } else {
            // Every expression that is not a Condition is cast to Conditions; any other subtype
            // would raise ClassCastException here.
            Conditions subConditions = (Conditions) conditionExpression;
            for (ConditionExpression subCondition : subConditions) {
                process(subCondition, columnsAndJdbcTypes, params, paramNumber);
            }
        }
    }
}
