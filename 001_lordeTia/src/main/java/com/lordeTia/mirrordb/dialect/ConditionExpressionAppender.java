/*
 * ConditionExpressionAppender appends a tree of conditions to a StringBuilder as SQL boolean text.
 * Groups recurse into their children and join them with AND or OR, wrapping every group except the
 * root in parentheses. Each leaf writes an optional wrapper prefix, the left operand, the
 * operator, the right operand and any closing text. One AtomicInteger is shared across the whole
 * traversal, so generated placeholders are numbered :p1, :p2 and so on in the order the leaves are
 * visited. Column names pass through the caller's quoteField function.
 */
package com.lordeTia.mirrordb.dialect;

import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.ConditionExpression;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.conditions.PlaceholderOperand;
import com.lordeTia.dao.conditions.SourceTableColumn;
import com.lordeTia.dao.conditions.StringOperand;
import com.lordeTia.dao.conditions.TargetTableColumn;
import com.lordeTia.service.LordeTiaException;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class ConditionExpressionAppender {

    /**
     * Starts the counter at 0 so the first generated placeholder is :p1, and marks the call as
     * root so the outermost group gets no parentheses.
     */
    public void appendConditions(ConditionExpression conditionExpression, StringBuilder sb, Optional<String> columnNamePrefix, Function<String, String> quoteField) {
        appendConditions(conditionExpression, sb, columnNamePrefix, quoteField, new AtomicInteger(0), true);
    }

    /**
     * Example with an identity quoteField, where each right operand's type falls to the default
     * branch: OR(a = v, AND(b = v, c = v)) becomes "a = :p1 OR (b = :p2 AND c = :p3)".
     */
    public void appendConditions(ConditionExpression conditionExpression, StringBuilder sb, Optional<String> columnNamePrefix, Function<String, String> quoteField, AtomicInteger i, boolean root) {
        if (conditionExpression instanceof Condition condition) {
            appendConditions(condition, sb, columnNamePrefix, quoteField, i);
        } else {
            // Any expression that is not a Condition is cast to Conditions; a different subtype
            // would fail here with ClassCastException.
            Conditions conditionGroup = (Conditions) conditionExpression;
            if (!root) {
                sb.append("(");
            }
            boolean isFirst = true;
            // An empty group writes nothing at the root and "()" when nested.
            for (ConditionExpression nextedExpression : conditionGroup.conditions()) {
                if (!isFirst) {
                    // Any group operator other than OR is written as AND.
                    sb.append(" ").append(conditionGroup.operator() == Conditions.ConditionOperator.OR ? "OR" : "AND").append(" ");
                }
                appendConditions(nextedExpression, sb, columnNamePrefix, quoteField, i, false);
                isFirst = false;
            }
            if (!root) {
                sb.append(")");
            }
        }

    }

    /**
     * Builds one comparison in three switch passes (prefix, operator, suffix) around the operands,
     * so the wrappers opened here are closed at the end.
     */
    private void appendConditions(Condition condition, StringBuilder sb, Optional<String> columnNamePrefix, Function<String, String> quoteField, AtomicInteger i) {

        // CLOB inequality becomes DBMS_LOB.COMPARE(left , right) <> 0, and null-safe inequality
        // becomes NOT(left <=> right). Other operators get no prefix.
        switch (condition.getOperator()) {
            case ORACLE_NOT_EQUALS_CLOB -> sb.append("DBMS_LOB.COMPARE(");
            case NULL_SAFE_NOT_EQUALS -> sb.append("NOT(");
        }

        // Column operands are qualified with the source. or target. alias, plain strings take the
        // optional prefix, and placeholders are written as :name without quoting. Each branch ends
        // with a space before the operator, and an unmatched left type writes nothing.
        if (condition.getLeft() instanceof TargetTableColumn targetTableColumn) {
            sb.append("target.").append(quoteField.apply(targetTableColumn.getValue())).append(" ");
        }
        else if (condition.getLeft() instanceof SourceTableColumn sourceTableColumn) {
            sb.append("source.").append(quoteField.apply(sourceTableColumn.getValue())).append(" ");
        }
        else if (condition.getLeft() instanceof StringOperand stringOperand) {
            columnNamePrefix.ifPresent(s -> sb.append(s).append("."));
            sb.append(quoteField.apply(stringOperand.getValue())).append(" ");
        }
        else if (condition.getLeft() instanceof PlaceholderOperand placeholderOperand) {
            sb.append(":").append(placeholderOperand.getValue()).append(" ");
        }

        // Unknown operators throw here, after the prefix and left operand are already in sb, so
        // the builder holds partial text on failure.
        switch (condition.getOperator()) {
            case ORACLE_NOT_EQUALS_CLOB -> sb.append(",");
            case NULL_SAFE_NOT_EQUALS -> sb.append("<=>");
            case GREATER_THAN -> sb.append(">");
            case GREATER_THAN_OR_EQUAL_TO -> sb.append(">=");
            case LESS_THAN -> sb.append("<");
            case LESS_THAN_OR_EQUAL_TO -> sb.append("<=");
            case EQUALS_TO -> sb.append("=");
            case NOT_EQUALS_TO -> sb.append("<>");
            case IN -> sb.append("IN (");
            case IS_NULL -> sb.append("IS NULL");
            case IS_NOT_NULL -> sb.append("IS NOT NULL");
            case IS_DISTINCT_FROM -> sb.append("IS DISTINCT FROM");
            default -> throw new LordeTiaException("Unknown operator: " + condition.getOperator());
        }

        // Right operand. For IN, the PARAM branch omits the space, giving "x IN (:name)"; with
        // other operators it gives "x = :name".
        switch (condition.getRight().getType()) {
            case PARAM -> {
                if (condition.getOperator() != Operator.IN) {
                    sb.append(" ");
                }
                sb.append(":").append(((PlaceholderOperand) condition.getRight()).getValue());
            }
            // ARRAY takes the next shared number with no leading space, so with IN it yields "x IN
            // (:p1)".
            case ARRAY -> sb.append(":p").append(i.incrementAndGet());
            case SOURCE_TABLE_COLUMN -> {
                SourceTableColumn source = (SourceTableColumn) condition.getRight();
                sb.append(" source.").append(quoteField.apply(source.getValue()));
            }
            case TARGET_TABLE_COLUMN -> {
                TargetTableColumn target = (TargetTableColumn) condition.getRight();
                sb.append(" target.").append(quoteField.apply(target.getValue()));
            }
            // NONE appends nothing, so the operator text ends the comparison.
            case NONE -> {
            }
            // Takes the next shared counter value, so placeholder numbers stay unique across the
            // whole tree.
            default ->
                // In SQL: ...(:pn)
                sb.append(" :p").append(i.incrementAndGet());
        }

        // Closes the wrapper opened in the first switch, or IN's opening parenthesis. Trace with
        // an identity quoteField: "DBMS_LOB.COMPARE(target.c , source.c) <> 0".
        switch (condition.getOperator()) {
            case ORACLE_NOT_EQUALS_CLOB -> sb.append(") <> 0");
            case NULL_SAFE_NOT_EQUALS -> sb.append(")");
            case IN -> sb.append(")");
        }
    }

}
