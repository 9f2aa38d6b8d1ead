/*
 * Defines the fixed set of filter comparison operators. Each operator carries a form-facing name,
 * a resource-bundle key, a serviceNowOperator token and a sqlOperator string. Two sets and a list
 * group constants for callers, and getServiceNowOperatorRegex builds one alternation pattern from
 * every token. Every field has a setter, and each enum constant is a single JVM-wide instance, so
 * a setter call changes that operator for every user. displayValue starts null and holds whatever
 * a caller last stored.
 */
package com.lordeTia.dao.filter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public enum ConditionOperator implements LocalizedEnum
{
    /**
     * Arguments are name, rbKey, serviceNowOperator and, when given, a separate sqlOperator;
     * three-argument constants reuse the token as their sqlOperator.
     */
    EQUAL("equal", "application.syncFilterForm.conditionOperator.equal",                "="),
    NOT_EQUAL("notEqual", "application.syncFilterForm.conditionOperator.notEqual",      "!="),
    IS_EMPTY("isEmpty", "application.syncFilterForm.conditionOperator.isEmpty",         "ISEMPTY"),
    IS_NOT_EMPTY("isNotEmpty", "application.syncFilterForm.conditionOperator.isNotEmpty","ISNOTEMPTY"),
    /**
     * Four-argument constants keep a distinct SQL form: here the token is EMPTYSTRING while
     * sqlOperator is = '', so the two outputs differ for the same operator.
     */
    IS_EMPTY_STRING("isEmptyString", "application.syncFilterForm.conditionOperator.isEmptyString","EMPTYSTRING","= ''"),
    /**
     * IS_NULL and IS_NOT_NULL reuse the isEmpty and isNotEmpty keys, so they resolve to the same
     * labels as IS_EMPTY and IS_NOT_EMPTY.
     */
    IS_NULL("isNull", "application.syncFilterForm.conditionOperator.isEmpty",            "IS NULL"),
    IS_NOT_NULL("isNotNull", "application.syncFilterForm.conditionOperator.isNotEmpty",  "IS NOT NULL"),
    IS_ONE_OF("isOneOf", "application.syncFilterForm.conditionOperator.isOneOf",         "IN"),
    IS_NOT_ONE_OF("isNotOneOf", "application.syncFilterForm.conditionOperator.isNotOneOf","NOT IN"),
    IS_A("isInstanceOf", "application.syncFilterForm.conditionOperator.isA",             "INSTANCEOF"),
    IS_ANYTHING("isAnything", "application.syncFilterForm.conditionOperator.isAnything",  "ANYTHING","IS NOT NULL"),
    IS_SAME("isSame", "application.syncFilterForm.conditionOperator.isSame",              "SAMEAS","="),
    IS_DIFFERENT("isDifferent","application.syncFilterForm.conditionOperator.isDifferent",        "NSAMEAS","!="),
    LIKE("like", "application.syncFilterForm.conditionOperator.like",                     "LIKE","LIKE"),
    NOT_LIKE("notLike", "application.syncFilterForm.conditionOperator.notLike",           "NOT LIKE","NOT LIKE"),
    /**
     * These read LIKE.sqlOperator while being built, which needs LIKE declared above them; moving
     * LIKE below would be an illegal forward reference.
     */
    STARTS_WITH("startsWith", "application.syncFilterForm.conditionOperator.startsWith",  "STARTSWITH",LIKE.sqlOperator),
    ENDS_WITH("endsWith", "application.syncFilterForm.conditionOperator.endsWith",        "ENDSWITH",LIKE.sqlOperator),
    GT("greaterThan","application.syncFilterForm.conditionOperator.gt",                    ">"),
    GE("greaterThanOrEqualTo","application.syncFilterForm.conditionOperator.ge",           ">="),
    LT("lessThan", "application.syncFilterForm.conditionOperator.lt",                        "<"),
    LE("lesThanOrEqualTo", "application.syncFilterForm.conditionOperator.le",              "<="),
    GT_FIELD("greaterThanField","application.syncFilterForm.conditionOperator.gtField","GT_FIELD",">"),
    LT_FIELD("lessThanField", "application.syncFilterForm.conditionOperator.ltField", "LT_FIELD","<"),
    GT_OR_EQUALS_FIELD("greaterThanOrEqualToField","application.syncFilterForm.conditionOperator.geField","GT_OR_EQUALS_FIELD",">="),
    LT_OR_EQUALS_FIELD("lessThanOrEqualToField", "application.syncFilterForm.conditionOperator.leField","LT_OR_EQUALS_FIELD","<="),

    ON("on", "application.syncFilterForm.conditionOperator.on",                            "ON","="),
    NOT_ON("notOn","application.syncFilterForm.conditionOperator.notOn",                  "NOTON","!="),
    AFTER("after", "application.syncFilterForm.conditionOperator.after",                     ">"),
    AT_OR_AFTER("atOrAfter", "application.syncFilterForm.conditionOperator.atOrAfter",     ">="),
    BEFORE("before","application.syncFilterForm.conditionOperator.before",                  "<"),
    AT_OR_BEFORE("atOrBefore","application.syncFilterForm.conditionOperator.atOrBefore",     "<="),
    BETWEEN("betweeen","application.syncFilterForm.conditionOperator.between",                "BETWEEN"),

    IS_TRUE("isTrue", "application.syncFilterForm.conditionOperator.isTrue",             "= TRUE"),
    IS_FALSE("isFalse","application.syncFilterForm.conditionOperator.isFalse",            "= FALSE"),

    /**
     * IN and NOT_IN reuse the equal and notEqual keys, and their token and sqlOperator match those
     * of IS_ONE_OF and IS_NOT_ONE_OF.
     */
    IN("in", "application.syncFilterForm.conditionOperator.equal",                         "IN","IN"),
    NOT_IN("notIn", "application.syncFilterForm.conditionOperator.notEqual",             "NOT IN","NOT IN"),
    IS_MEMBER("isMember", "application.syncFilterForm.conditionOperator.isMember",        "ISMEMBER");

    /**
     * All constants in declaration order, viewed through the LocalizedEnum interface.
     */
    public static final ImmutableList<LocalizedEnum> ALL_LOCALIZED_ENUM = ImmutableList.copyOf(ConditionOperator.values());
    /**
     * The seven operators grouped as taking no value; nothing in this enum reads the set, so
     * membership is the whole rule it records.
     */
    public static final ImmutableSet<LocalizedEnum> LOCALIZED_ENUMS_WITHOUT_VALUE = ImmutableSet.of(
        ConditionOperator.IS_EMPTY,
        ConditionOperator.IS_NOT_EMPTY,
        ConditionOperator.IS_NULL,
        ConditionOperator.IS_NOT_NULL,
        ConditionOperator.IS_ANYTHING,
        ConditionOperator.IS_TRUE,
        ConditionOperator.IS_FALSE
    );
    public static final ImmutableSet<LocalizedEnum> USER_INPUT_OPERATORS = ImmutableSet.of(LIKE, STARTS_WITH, ENDS_WITH, NOT_LIKE);

    private String name;
    private String rbKey;
    /**
     * No constructor sets this, so it is null until setDisplayValue runs.
     */
    private String displayValue;

    private String serviceNowOperator;
    private String sqlOperator;

    /**
     * Copies the token into sqlOperator, so GT gets > for both and IS_EMPTY gets ISEMPTY for both.
     */
    ConditionOperator(String name, String rbKey, String serviceNowOperator)
    {
        this.name                   = name;
        this.rbKey                  = rbKey;
        this.serviceNowOperator     = serviceNowOperator;
        this.sqlOperator            = serviceNowOperator;
    }

    ConditionOperator(String name, String rbKey, String serviceNowOperator, String sqlOperator)
    {
        this.name                   = name;
        this.rbKey                  = rbKey;
        this.serviceNowOperator     = serviceNowOperator;
        this.sqlOperator            = sqlOperator;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getRbKey()
    {
        return rbKey;
    }

    public void setRbKey(String rbKey)
    {
        this.rbKey = rbKey;
    }

    @Override
    public String getDisplayValue()
    {
        return this.displayValue;
    }

    @Override
    public void setDisplayValue(String displayValue)
    {
        this.displayValue = displayValue;
    }

    @Override
    public String getEnumName()
    {
        return this.name();
    }

    public String getServiceNowOperator()
    {
        return serviceNowOperator;
    }

    public void setServiceNowOperator(String serviceNowOperator)
    {
        this.serviceNowOperator = serviceNowOperator;
    }

    public String getSqlOperator()
    {
        return sqlOperator;
    }

    public void setSqlOperator(String sqlOperator)
    {
        this.sqlOperator = sqlOperator;
    }

    /**
     * Creates regex for all service now operators
     */
    public static String getServiceNowOperatorRegex()
    {
        // Joins every token, each quoted so it matches literally, with the longest first. Regex
        // alternation takes the first branch that matches, so <= must come before <, or the input
        // <=5 would match only <. Pattern.quote adds the same four characters to each token, so
        // sorting the quoted strings keeps length order. Equal lengths keep declaration order
        // because the sort is stable. Tokens shared by several constants, such as IN, appear more
        // than once.
        return Arrays.stream(ConditionOperator.values())
            .map(ConditionOperator::getServiceNowOperator)
            .map(Pattern::quote)
            // Order is important, we need to have greater operators be before shorter ones (</>/<=/)
            .sorted((o1, o2) -> Integer.compare(o2.length(), o1.length()))
            .collect(Collectors.joining("|"));
    }
}
