/*
 * Maps each kind of filter field to a type string and the ordered array of ConditionOperator
 * values that the field accepts. Several constants take another constant's array and so share one
 * array object; those source constants must be declared first. NUMERIC_TYPES drives
 * canHoldEmptyString, and USER_INPUT_FIELDS lists a further subset. As with ConditionOperator, the
 * setters change a JVM-wide enum constant for every user.
 */
package com.lordeTia.dao.filter;

import com.google.common.collect.ImmutableList;

/**
 * Represents the different types for a condition in a filter statement
 */
public enum ConditionType
{
    /**
     * STRING offers no ordering operators. Its array is also handed to QUERY_BUILDER_GUID,
     * QUERY_BUILDER_TABLE_NAME, DOMAIN_ID and DOMAIN_PATH.
     */
    STRING("string", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
        ConditionOperator.LIKE,
        ConditionOperator.NOT_LIKE,
        ConditionOperator.STARTS_WITH,
        ConditionOperator.ENDS_WITH,
    }),
    /**
     * REFERENCE is the only type here offering IS_EMPTY_STRING.
     */
    REFERENCE("reference", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
        ConditionOperator.STARTS_WITH,
        ConditionOperator.ENDS_WITH,
        ConditionOperator.LIKE,
        ConditionOperator.NOT_LIKE,
        ConditionOperator.IS_ANYTHING,
        ConditionOperator.IS_SAME,
        ConditionOperator.IS_DIFFERENT,
        ConditionOperator.IS_EMPTY_STRING,
    }),
    /**
     * INTEGER is the only type here offering the four field-comparison operators, GT_FIELD through
     * LT_OR_EQUALS_FIELD.
     */
    INTEGER("integer", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
        ConditionOperator.LT,
        ConditionOperator.GT,
        ConditionOperator.LE,
        ConditionOperator.GE,
        ConditionOperator.BETWEEN,
        ConditionOperator.IS_ANYTHING,
        ConditionOperator.IS_SAME,
        ConditionOperator.IS_DIFFERENT,
        ConditionOperator.GT_FIELD,
        ConditionOperator.LT_FIELD,
        ConditionOperator.GT_OR_EQUALS_FIELD,
        ConditionOperator.LT_OR_EQUALS_FIELD,
    }),
    DOUBLE("double", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.GT,
        ConditionOperator.GE,
        ConditionOperator.LT,
        ConditionOperator.LE,
        ConditionOperator.BETWEEN,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
    }),
    LONG("long", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.GT,
        ConditionOperator.GE,
        ConditionOperator.LT,
        ConditionOperator.LE,
        ConditionOperator.BETWEEN,
    }),
    /**
     * DATE_TIME is the only type using IS_NULL and IS_NOT_NULL; the date-based query-builder types
     * use IS_EMPTY and IS_NOT_EMPTY instead.
     */
    DATE_TIME("dateTime", new ConditionOperator[]{
        ConditionOperator.ON,
        ConditionOperator.NOT_ON,
        ConditionOperator.IS_NULL,
        ConditionOperator.IS_NOT_NULL,
        ConditionOperator.BEFORE,
        ConditionOperator.AT_OR_BEFORE,
        ConditionOperator.AFTER,
        ConditionOperator.AT_OR_AFTER,
        ConditionOperator.BETWEEN,
    }),
    /**
     * TIMER and GLIDE_DURATION share this array.
     */
    DURATION("duration", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.GT,
        ConditionOperator.GE,
        ConditionOperator.LT,
        ConditionOperator.LE,
        ConditionOperator.BETWEEN,
    }),
    BOOLEAN("boolean", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
        ConditionOperator.IS_ANYTHING,
        ConditionOperator.IS_SAME,
        ConditionOperator.IS_DIFFERENT,
    }),
    /**
     * SELECT is the only type offering IN and NOT_IN, whose labels match those of EQUAL and
     * NOT_EQUAL.
     */
    SELECT("select", new ConditionOperator[]{
        ConditionOperator.IN,
        ConditionOperator.NOT_IN,
    }),
    SELECT_QUERY_BUILDER("select_query_builder", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_ONE_OF,
        ConditionOperator.IS_NOT_ONE_OF,
        ConditionOperator.LIKE,
        ConditionOperator.STARTS_WITH,
        ConditionOperator.ENDS_WITH,
        ConditionOperator.NOT_LIKE,
        ConditionOperator.IS_ANYTHING,
        ConditionOperator.IS_SAME,
        ConditionOperator.IS_DIFFERENT,
    }),
    /**
     * Adds IS_EMPTY, IS_NOT_EMPTY, the ordering operators and BETWEEN to the query-builder set,
     * and is listed in NUMERIC_TYPES.
     */
    SELECT_QUERY_BUILDER_NUMBER("select_query_builder_number", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_ONE_OF,
        ConditionOperator.IS_NOT_ONE_OF,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
        ConditionOperator.LT,
        ConditionOperator.GT,
        ConditionOperator.LE,
        ConditionOperator.GE,
        ConditionOperator.BETWEEN,
        ConditionOperator.IS_ANYTHING,
        ConditionOperator.IS_SAME,
        ConditionOperator.IS_DIFFERENT,
    }),
    QUERY_BUILDER_DUE_DATE("due_date", new ConditionOperator[]{
        ConditionOperator.ON,
        ConditionOperator.NOT_ON,
        ConditionOperator.BEFORE,
        ConditionOperator.AT_OR_BEFORE,
        ConditionOperator.AFTER,
        ConditionOperator.AT_OR_AFTER,
        ConditionOperator.BETWEEN,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
        ConditionOperator.IS_ANYTHING,
    }),
    /**
     * getAllowedOperators returns the stored array itself, so this constant holds the same array
     * object as QUERY_BUILDER_DUE_DATE. Changing an element through either constant changes both,
     * while setAllowedOperators on one rebinds only that one. The source must stay declared above,
     * as reading it earlier is an illegal forward reference.
     */
    QUERY_BUILDER_GLIDE_DATE_TIME("glide_date_time", QUERY_BUILDER_DUE_DATE.getAllowedOperators()),
    QUERY_BUILDER_GUID("GUID", STRING.getAllowedOperators()),
    /**
     * QUERY_BUILDER_GLIDE_LIST and JOURNAL_LIST hold separate arrays with the same four operators,
     * so writing into one array leaves the other as it is.
     */
    QUERY_BUILDER_GLIDE_LIST("glide_list", new ConditionOperator[]{
            ConditionOperator.LIKE,
            ConditionOperator.NOT_LIKE,
            ConditionOperator.IS_EMPTY,
            ConditionOperator.IS_NOT_EMPTY,
    }),
    QUERY_BUILDER_DOCUMENT_ID("document_id", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_ANYTHING,
    }),
    QUERY_BUILDER_TABLE_NAME("table_name", STRING.getAllowedOperators()),
    /**
     * SYS_CLASS_NAME is the only type offering IS_A.
     */
    SYS_CLASS_NAME("sys_class_name", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_A,
        ConditionOperator.IS_ANYTHING,
    }),
    DOMAIN_ID("domain_id", STRING.getAllowedOperators()),
    TIMER("timer", DURATION.getAllowedOperators()),
    /**
     * Offers the same three operators as QUERY_BUILDER_DOCUMENT_ID, but in its own array.
     */
    USER_INPUT("user_input", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.IS_ANYTHING,
    }),
    DOMAIN_PATH("domain_path", STRING.getAllowedOperators()),
    GLIDE_DURATION("glide_duration", DURATION.getAllowedOperators()),
    JOURNAL_LIST("journal_list", new ConditionOperator[]{
        ConditionOperator.LIKE,
        ConditionOperator.NOT_LIKE,
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
    }),
    FILE_SIZE("file_size", new ConditionOperator[]{
        ConditionOperator.EQUAL,
        ConditionOperator.NOT_EQUAL,
        ConditionOperator.LT,
        ConditionOperator.GT,
        ConditionOperator.LE,
        ConditionOperator.GE,
        ConditionOperator.BETWEEN,
    }),
    ;

    /**
     * The five constants for which canHoldEmptyString returns false.
     */
    public static final ImmutableList<ConditionType> NUMERIC_TYPES = ImmutableList.of(INTEGER, DOUBLE, LONG, FILE_SIZE, SELECT_QUERY_BUILDER_NUMBER);
    /**
     * Sixteen constants, mixing string, numeric, duration and date-time kinds; nothing in this
     * enum reads the list.
     */
    public static final ImmutableList<ConditionType> USER_INPUT_FIELDS = ImmutableList.of(
        STRING,
        REFERENCE,
        INTEGER,
        DOUBLE,
        LONG,
        QUERY_BUILDER_GUID,
        QUERY_BUILDER_GLIDE_LIST,
        QUERY_BUILDER_DOCUMENT_ID,
        QUERY_BUILDER_TABLE_NAME,
        SYS_CLASS_NAME,
        DOMAIN_ID,
        USER_INPUT,
        DOMAIN_PATH,
        JOURNAL_LIST,
        GLIDE_DURATION,
        QUERY_BUILDER_GLIDE_DATE_TIME
    );
    private String type;
    /**
     * Keeps the array reference passed in, not a copy.
     */
    private ConditionOperator[] allowedOperators;

    ConditionType(final String type, final ConditionOperator[] allowedOperator)
    {
        this.type = type;
        this.allowedOperators = allowedOperator;
    }

    public boolean canHoldEmptyString()
    {
        // Tests membership in NUMERIC_TYPES only. LONG yields false, while DURATION and TIMER
        // yield true because they are not listed.
        return !NUMERIC_TYPES.contains(this);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public ConditionOperator[] getAllowedOperators()
    {
        // Returns the live array, so a caller that writes into it alters the operators of this
        // constant and of every constant sharing that array.
        return allowedOperators;
    }

    public void setAllowedOperators(ConditionOperator[] allowedOperators)
    {
        this.allowedOperators = allowedOperators;
    }
}
