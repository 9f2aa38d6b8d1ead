package com.lordeTia.mirrordb.utils.filter;

import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.mirrordb.dialect.Capabilities;
import com.lordeTia.mirrordb.dialect.Quotes;
import com.lordeTia.mirrordb.dialect.Syntax;
import com.lordeTia.mirrordb.dialect.like.LikeOperator;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypes;

import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * Translates a condition group into a SQL where clause and its bound parameters
 */
public class FilterConditionToWhereClause {

    private final ConditionSqlBuilder sqlBuilder;
    private final ConditionParamsCollector paramsCollector;

    /**
     * @param quotes           quoting config for the target DB
     * @param likeOperator     LIKE escaping and escape clause for the target DB
     * @param emptyStrings     how the target DB treats empty strings
     * @param timestampTreatment whether TIMESTAMP columns must be bound as VARCHAR
     */
    public FilterConditionToWhereClause(Quotes quotes, LikeOperator likeOperator, Syntax.EmptyStrings emptyStrings,
                                        Capabilities.TimestampTreatment timestampTreatment) {
        // One formatter shared by both halves, so the SQL shape and the bound values see the same
        // formatting.
        FilterValueFormatter formatter = new FilterValueFormatter();
        this.sqlBuilder = new ConditionSqlBuilder(quotes, likeOperator, emptyStrings, formatter);
        this.paramsCollector = new ConditionParamsCollector(likeOperator, timestampTreatment, formatter);
    }

    /**
     * Returns the parenthesized clause with ? placeholders; getParams on the same group supplies
     * their values in order.
     */
    public String parseConditionGroup(ConditionGroup conditionGroup) {
        return sqlBuilder.build(conditionGroup);
    }

    /**
     * Needs the column type map; a condition column missing from it throws
     * IllegalArgumentException.
     */
    public List<SqlParameterValue> getParams(ConditionGroup conditionGroup, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        return paramsCollector.collect(conditionGroup, columnsAndJdbcTypes);
    }
}
