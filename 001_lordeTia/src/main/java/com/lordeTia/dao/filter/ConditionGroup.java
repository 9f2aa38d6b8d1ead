/*
 * Models a node in a condition tree: a list of child Condition objects joined by AND or OR, where
 * a child may be an item or another group. JSON input is read through ConditionDeserializer.
 * mergeWith joins two trees under a new operator, and toString renders a tree in prefix form such
 * as AND(a, b).
 */
package com.lordeTia.dao.filter;

import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = ConditionDeserializer.class)
public class ConditionGroup implements Condition {

    private List<Condition> group;
    private ConditionGroupOperator operator;

    public ConditionGroup() {}

    public ConditionGroup(List<Condition> group, ConditionGroupOperator operator) {
        this.group = group;
        this.operator = operator;
    }

    public List<Condition> getGroup() {
        return group;
    }

    public void setGroup(List<Condition> group) {
        this.group = group;
    }

    public ConditionGroupOperator getOperator() {
        return operator;
    }

    public void setOperator(ConditionGroupOperator operator) {
        this.operator = operator;
    }

    /**
     * When the other side is empty, this returns an existing operand rather than a copy, so later
     * changes to the result affect that operand. For example, this = AND(a) and other = OR(b)
     * merged with OR gives OR(AND(a), OR(b)). If other is null or empty, the result is this,
     * unchanged.
     */
    public ConditionGroup mergeWith(ConditionGroup other, ConditionGroupOperator operator) {
        if (this.isEmpty() && (other == null || other.isEmpty())) {
            return new ConditionGroup();
        }

        if (this.isEmpty()) {
            return other;
        }

        if (other == null || other.isEmpty()) {
            return this;
        }

        // List.of makes the merged group's list immutable, so calling add on getGroup() of the
        // result throws UnsupportedOperationException.
        return new ConditionGroup(List.of(this, other), operator);
    }

    public enum ConditionGroupOperator {
        AND, OR
    }

    public boolean isEmpty() {
        return group == null || group.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // A null operator prints nothing before the parenthesis, giving output such as (x).
        sb.append(operator != null ? operator.toString() : "").append("(");

        if (group != null) {
            boolean first = true;
            for (int i = 0; i < group.size(); i++) {
                Condition condition = group.get(i);
                // Empty child groups are skipped, and the first flag puts a separator only between
                // printed children, so [x, empty group, y] under AND prints AND(x, y).
                if (condition instanceof ConditionGroup conditionGroup && conditionGroup.isEmpty()) {
                    continue;
                }

                if (!first) {
                    sb.append(", ");
                }
                first = false;

                sb.append(condition.toString());
            }
        }

        sb.append(")");

        return sb.toString();
    }
}
