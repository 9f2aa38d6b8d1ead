/*
 * Lists the delete modes a sync can use. Each mode carries two message keys: one for its
 * select-box label and one for its display text, and the latter doubles as the resource-bundle
 * key. The display text itself is not looked up here; it is stored through setDisplayValue.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.filter.LocalizedEnum;

import java.util.function.Predicate;

public enum DeleteType implements LocalizedEnum {

    AUDIT("application.deleteType.audited.selectBox", "application.deleteType.audited"),
    DIFF("application.deleteType.diff.selectBox","application.deleteType.diff"),
    FAST_DIFF("application.deleteType.fastDiff.selectBox", "application.deleteType.fastDiff"),
    NONE("application.deleteType.none.selectBox", "application.deleteType.none"),
    TRUNCATE("application.deleteType.truncate.selectBox", "application.deleteType.truncate");

    /**
     * TRUNCATE is the only deprecated mode; ALL_WITHOUT_DEPRECATED keeps declaration order without
     * it, giving AUDIT, DIFF, FAST_DIFF, NONE.
     */
    public static final ImmutableSet<DeleteType> DEPRECATED = ImmutableSet.of(TRUNCATE);

    public static final ImmutableList<DeleteType> ALL_WITHOUT_DEPRECATED =
            ImmutableList.copyOf(DeleteType.values()).stream()
            .filter(Predicate.not(DEPRECATED::contains))
            .collect(ImmutableList.toImmutableList());

    private final String selectBoxKey;
    private final String key;
    /**
     * Mutable and null until setDisplayValue is called; each constant is a single shared instance,
     * so a value set once is seen by every user of that constant.
     */
    private String displayValue;

    DeleteType(String selectBoxKey, String key) {
        this.selectBoxKey = selectBoxKey;
        this.key = key;
    }

    public String getSelectBoxKey() {
        return selectBoxKey;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getEnumName() {
        return name();
    }

    @Override
    public String getRbKey() {
        return key;
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
