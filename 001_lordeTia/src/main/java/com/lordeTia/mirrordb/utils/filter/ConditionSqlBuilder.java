/*
 * Renders a condition tree into a parenthesized SQL expression with quoted columns and ?
 * placeholders. build starts at the root group, appendGroup wraps each group in parentheses and
 * joins its children with the group's operator, and itemToSql maps each operator to its fragment.
 * The placeholders each item emits must match, in count and order, what ConditionParamsCollector
 * binds for it.
 */
package com.lordeTia.mirrordb.utils.filter;

import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.mirrordb.dialect.Quotes;
import com.lordeTia.mirrordb.dialect.Syntax;
import com.lordeTia.mirrordb.dialect.like.LikeOperator;

import java.util.Collections;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Compiles the SQL from a {@link ConditionGroup} (with respect to parameter bindings)
 * each bound value must be supplied by {@link ConditionParamsCollector} in the same order
 * @see FilterConditionToWhereClause
 */
class ConditionSqlBuilder {

    private final Quotes quotes;
    private final LikeOperator likeOperator;
    private final Syntax.EmptyStrings emptyStrings;
    private final FilterValueFormatter formatter;

    ConditionSqlBuilder(Quotes quotes, LikeOperator likeOperator, Syntax.EmptyStrings emptyStrings, FilterValueFormatter formatter) {
        this.quotes = quotes;
        this.likeOperator = likeOperator;
        this.emptyStrings = emptyStrings;
        this.formatter = formatter;
    }

    String build(ConditionGroup conditionGroup) {
        StringBuilder sql = new StringBuilder();
        appendGroup(sql, conditionGroup);
        return sql.toString();
    }

    private void appendGroup(StringBuilder sql, ConditionGroup group) {
        // Uses the string form of the group's operator, so a group with children A and B renders
        // as (A AND B) when that form is AND; an empty list gives ().
        String connector = " " + group.getOperator() + " ";
        List<Condition> conditions = group.getGroup();

        sql.append("(");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sql.append(connector);
            }
            appendCondition(sql, conditions.get(i));
        }
        sql.append(")");
    }

    private void appendCondition(StringBuilder sql, Condition condition) {
        if (condition instanceof ConditionItem item) {
            sql.append(itemToSql(item));
        } else if (condition instanceof ConditionGroup group) {
            appendGroup(sql, group);
        } else {
            throw new IllegalArgumentException("Unsupported condition: " + condition);
        }
    }

    private String itemToSql(ConditionItem item) {
        String column = quotes.quoteField(item.getEntry().getColumnName());
        ConditionOperator operator = item.getOperator();

        return switch (operator) {
            // Every plain comparison binds exactly one value through a single ?.
            case EQUAL, NOT_EQUAL, GT, AFTER, GE, AT_OR_AFTER, LT, BEFORE, LE, AT_OR_BEFORE ->
                    column + " " + operator.getSqlOperator() + " ?";
            // An empty search value also matches NULL rows, giving (c <like fragment> OR c IS
            // NULL), still with one ?.
            case LIKE, STARTS_WITH, ENDS_WITH -> hasEmptyValue(item)
                    ? compound(column, like(operator), "OR", "IS NULL") : column + " " + like(operator);
            // NOT_LIKE: a non-empty value adds "OR IS NULL", an empty value adds "AND IS NOT NULL"
            case NOT_LIKE -> hasEmptyValue(item)
                    ? compound(column, like(operator), "AND", "IS NOT NULL") : compound(column, like(operator), "OR", "IS NULL");
            // Empty means NULL or '' only when the dialect supports empty strings and the item can
            // hold one; otherwise only NULL counts.
            case IS_EMPTY -> emptyStrings == Syntax.EmptyStrings.SUPPORTED && item.canHoldEmptyString()
                    ? compound(column, "IS NULL", "OR", "= ''") : column + " IS NULL";
            case IS_NOT_EMPTY -> emptyStrings == Syntax.EmptyStrings.SUPPORTED && item.canHoldEmptyString()
                    ? compound(column, "IS NOT NULL", "AND", "!= ''") : column + " IS NOT NULL";
            // These take their whole predicate from getSqlOperator and bind nothing.
            case IS_EMPTY_STRING, IS_NULL, IS_NOT_NULL, IS_ANYTHING, IS_TRUE, IS_FALSE -> column + " " + operator.getSqlOperator();
            // One ? per value, so three values append (?, ?, ?) after the operator's SQL.
            case IS_ONE_OF, IN, IS_NOT_ONE_OF, NOT_IN -> column + " " + in(operator, item.getValueCount());
            // ON and NOT_ON become two-placeholder ranges whose bounds come from the collector's
            // dateRangeValues.
            case ON -> column + " BETWEEN ? AND ?";
            case NOT_ON -> column + " NOT BETWEEN ? AND ?";
            case BETWEEN -> column + " BETWEEN ? AND ?";
            // Compares against another column named by the first value, quoted like the left side;
            // nothing is bound.
            case IS_SAME, IS_DIFFERENT, GT_FIELD, GT_OR_EQUALS_FIELD, LT_FIELD, LT_OR_EQUALS_FIELD ->
                    column + " " + fieldComparison(operator, item.getFirstValue());
            default -> throw new IllegalArgumentException("Unsupported operator: " + operator);
        };
    }

    private String compound(String column, String first, String connector, String second) {
        return "(" + column + " " + first + " " + connector + " " + column + " " + second + ")";
    }

    private String like(ConditionOperator operator) {
        // The placeholder sits between the operator and the dialect's escape clause, so the
        // escaping the collector applies is honored.
        return operator.getSqlOperator() + " ? " + likeOperator.escapeClause();
    }

    private String in(ConditionOperator operator, int valueCount) {
        return operator.getSqlOperator() + " (" + String.join(", ", Collections.nCopies(valueCount, "?")) + ")";
    }

    private String fieldComparison(ConditionOperator operator, Object columnName) {
        Assert.notNull(columnName, "Name of the comparison column must not be null");
        // The cast requires the first value to be a String; any other type throws
        // ClassCastException.
        return operator.getSqlOperator() + " " + quotes.quoteField((String) columnName);
    }

    private boolean hasEmptyValue(ConditionItem item) {
        // Emptiness is judged on the same formatted string that the collector escapes for LIKE, so
        // both sides agree on the empty case.
        return formatter.formatAsStringValue(item.getValueAsString()).isEmpty();
    }
}
