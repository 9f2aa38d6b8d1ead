/*
 * A process-wide static registry of the field types that have a display value, plus a flag for
 * suggestion fields. Before init runs, the four default types apply and the flag is false. init
 * builds a new set from the defaults minus any types excluded by a property and swaps it in. The
 * fields are volatile, so threads that read after init see the new values.
 */
package com.lordeTia.dto.snc;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * Stores the types that have a display value, e.g., "reference".
 */
public class TypesHavingDisplayValue {

    /**
     * Comma-separated types to remove from the default set.
     */
    public static final String EXCLUDE_TYPES_PROPERTY_NAME = "serviceNow.dataTypes.typesHavingDisplayValueExcludes";

    private static final Set<String> DEFAULT = CollectionUtils.asSet(new String[]{"reference", "glide_list", "document_id", "domain_id"});

    /**
     * Starts as DEFAULT, so lookups work before init; init replaces the reference instead of
     * changing the set.
     */
    private static volatile Set<String> VALUES = DEFAULT;

    // whether suggestion fields are treated as having a display value
    private static volatile boolean SUGGESTION_FIELDS_HAVE_DV = false;

    public static Set<String> get() {
        Assert.notNull(VALUES, "TypesHavingDisplayValue object has not been initialized!");
        return VALUES;
    }

    public static boolean hasDisplayValue(final String type) {
        // Matching is case-sensitive and null is false; the excluded items are lowercased when
        // removed, so excluding "Reference" removes "reference".
        return type != null && VALUES.contains(type);
    }

    public static boolean suggestionFieldsHaveDisplayValue() {
        return SUGGESTION_FIELDS_HAVE_DV;
    }

    public static void init(PropertiesAccessor propertiesAccessor) {
        String value = propertiesAccessor.getProperty(EXCLUDE_TYPES_PROPERTY_NAME, "");
        // An empty property restores DEFAULT, so a later init without excludes undoes earlier
        // exclusions.
        if ("".equals(value)) {
            VALUES = DEFAULT;
        } else {
            Set<String> result = new HashSet<>(DEFAULT);
            for (String item : StringUtilsExtension.csvAsSet(value)) {
                if (item == null) {
                    continue;
                }
                // Types not in the defaults are ignored by remove. Excluding glide_list leaves
                // reference, document_id and domain_id.
                result.remove(item.toLowerCase());
            }
            VALUES = Collections.unmodifiableSet(result);
        }
        SUGGESTION_FIELDS_HAVE_DV = propertiesAccessor.getBooleanProperty("serviceNow.dataTypes.suggestionFieldsHaveDisplayValue", false);
    }

    /**
     * Package-private, so only code in this package can change the flag without going through
     * init.
     */
    static void setSuggestionFieldsHaveDisplayValue(boolean b) {
        SUGGESTION_FIELDS_HAVE_DV = b;
    }
}
