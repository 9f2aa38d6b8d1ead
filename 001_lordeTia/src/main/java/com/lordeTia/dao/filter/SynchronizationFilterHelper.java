/*
 * Builds the condition objects that a LordeTiaFilter carries, and checks its ordering. Each
 * factory pairs a ConditionEntry and an operator with operand values in a ConditionItem.
 * createNewGroup joins conditions under AND or OR into a ConditionGroup, which can itself be
 * nested as a condition. ensureFilterByFinishedActivityLogs uses both to rewrite a filter's
 * conditions in place.
 */
package com.lordeTia.dao.filter;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SynchronizationFilterHelper {

    /**
     * Existing conditions become the second child of a new AND group whose first child is the
     * FINISHED status condition, so every earlier condition still applies. Without conditions, the
     * filter gets a one-item group holding only that status condition.
     */
    public static void ensureFilterByFinishedActivityLogs(LordeTiaFilter filter) {
        if (filter.getFilterConditions() != null) {
            Condition finishedCondition = createNewStatusConditionItem(SynchronizationStatus.FINISHED);

            ConditionGroup mainGroup = createNewGroup(ConditionGroup.ConditionGroupOperator.AND, finishedCondition, filter.getFilterConditions());
            filter.setFilterConditions(mainGroup);
        } else {
            Condition c = createNewStatusConditionItem(SynchronizationStatus.FINISHED);
            ConditionGroup cg = createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c);
            filter.setFilterConditions(cg);
        }
    }

    public static ConditionGroup createNewGroup(ConditionGroup.ConditionGroupOperator operator, Condition... conditions) {
        ConditionGroup cg = new ConditionGroup();
        // Arrays.asList is fixed-size and backed by the varargs array, so copying it into an
        // ArrayList gives the group its own list, which can grow.
        cg.setGroup(new ArrayList<>(Arrays.asList(conditions)));
        cg.setOperator(operator);

        return cg;
    }

    public static Condition createNewActivityTypeConditionItem(ActivityType... activityType) {
        List<ActivityType> statuses = new ArrayList<>(Arrays.asList(activityType));
        return new ConditionItem(ConditionEntry.ACTIVITY_TYPE, ConditionOperator.IN, statuses,ConditionEntry.ACTIVITY_TYPE.getEnumName());
    }

    public static Condition createNewActivityIdConditionItem(List<Long> activityIds) {
        return new ConditionItem(ConditionEntry.ACTIVITY_LOG_ID, ConditionOperator.IN, activityIds,ConditionEntry.ACTIVITY_LOG_ID.getEnumName());
    }


    public static Condition createNewStatusConditionItem(SynchronizationStatus status) {
        List<ActivityLogStatus> statuses;
        ActivityLogStatus[] als = status.getActivityLogStatuses();
        if (als == null) {
            // Special condition in case of SynchronizationStatus NO ACTIVITY
            return new ConditionItem(ConditionEntry.STATUS, ConditionOperator.IN, null,status.name());
        }

        statuses = Arrays.asList(als);
        return new ConditionItem(ConditionEntry.STATUS, ConditionOperator.IN, statuses,status.name());
    }


    /**
     * Only LAST_RUN and NEXT_RUN are handled; any other entry returns null, so callers must check
     * for it. A null range throws NullPointerException when it is unboxed.
     */
    public static Condition createNewDateConditionItemForRange(Integer range, ConditionEntry entry) {
        Calendar cal = Calendar.getInstance();
        ConditionItem ci;

        // subtract or add hours into calendar
        if (entry.equals(ConditionEntry.LAST_RUN)) {
            // LAST_RUN looks back: range 24 at 10:00 gives a bound of 10:00 the day before, and
            // matches must be at or after that bound.
            cal.add(Calendar.HOUR, -range);
            ci = new ConditionItem(entry, ConditionOperator.GE, cal.getTime(),range.toString());
        } else if (entry.equals(ConditionEntry.NEXT_RUN)) {
            Date d1 = cal.getTime();
            cal.add(Calendar.HOUR_OF_DAY, range);

            Date d2 = cal.getTime();
            // NEXT_RUN looks forward and, unlike LAST_RUN, passes epoch milliseconds rather than a
            // Date: range 2 at 10:00 gives the pair 10:00 to 12:00.
            ci = new ConditionItem(entry, ConditionOperator.BETWEEN, new Object[]{d1.getTime(), d2.getTime()},range.toString());
        } else {
            ci = null;
        }

        return ci;
    }

    /**
     * Only LAST_RUN gives a condition, GE on the given date; other entries return null. With
     * LAST_RUN, a null date throws NullPointerException at toString.
     */
    public static Condition createNewDateConditionItem(Date date, ConditionEntry entry) {
        ConditionItem ci;

        if (entry.equals(ConditionEntry.LAST_RUN)) {
            ci = new ConditionItem(entry, ConditionOperator.GE, date,date.toString());
        } else {
            ci = null;
        }

        return ci;
    }

    public static Condition createTypeConditionItem(ImmutableSet<SnowEntityDefinitionType> snowEntityDefinitionTypes) {
        // Types are reduced to their codes, and the same unmodifiable list serves as both the IN
        // operand and the fourth argument.
        List<String> types = snowEntityDefinitionTypes.stream().map(SnowEntityDefinitionType::getCode).toList();
        return new ConditionItem(ConditionEntry.SNOW_ENTITY_DEFINITION_TYPE,ConditionOperator.IN, types, types);
    }

    public static Condition createNameConditionItem(ImmutableSet<String> names) {
        return new ConditionItem(ConditionEntry.SYNCHRONIZATION_NAME,ConditionOperator.IN, names, names);
    }

    public static Condition createNonEmptyMirrorDbConditionItem() {
        return new ConditionItem(ConditionEntry.MIRROR_DB,ConditionOperator.IS_NOT_NULL, null, null);
    }

    /**
     * A null orderBy passes. Otherwise every order-by name must match a mirror column, ignoring
     * case; for example "Number" passes when the columns hold "number". The first unknown name
     * throws LordeTiaException.
     */
    public static void checkFilter(LordeTiaFilter filter, MirrorColumns columns) {
        if (filter.getOrderBy() == null) {
            return;
        }

        // Both sides are lowercased, and the column names are collected once into a set, so each
        // check is a case-insensitive hash lookup. An empty orderBy array passes, because the loop
        // never runs.
        Set<String> columnNames = columns.getColumnNames()
                .stream()
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        for (String orderByColumn : filter.getOrderBy()) {
            if (!columnNames.contains(orderByColumn.toLowerCase())) {
                throw new LordeTiaException("Forbidden - the column " + orderByColumn + " does not exist.");
            }
        }
    }

}
