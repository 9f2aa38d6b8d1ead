package com.lordeTia.service.synchronization.task;

import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.ws.SncReferenceFieldType;

/**
 * Type of reference fields that will be processed in a particular synchronization.
 */
public enum ReferenceFieldType implements LocalizedEnum {

    /**
     * Only ServiceNow SysIDs of reference fields will be processed.
     */
    SYS_IDS("application.referenceType.sysIds.selectbox"),
    /**
     * Only display values of reference fields will be processed.
     */
    DISPLAY_VALUES("application.referenceType.displayValues.selectbox"),
    /**
     * Both, ServiceNow SysIDs and display values of reference fields will be processed.
     */
    BOTH("application.referenceType.both.selectbox");

    /** Property key used for page localization**/
    private final String labelKey;

    /** Display value of the resource bundle **/
    private String displayValue;

    ReferenceFieldType(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * Get the key of this enum that is used to localize the element in a resource bundle.
     * @return key for the resource bundle.
     */
    public String getLabelKey() {
        return labelKey;
    }

    /**
     * Check whether a change of the type of reference fields can be done without a change in a DB structure. In such
     * a case it is possible to immediately update a DB structure as no new DB columns will be required.
     *
     * @param previousReferenceType Type of the reference field that was previously used in a synchronization.
     * @param newReferenceType Type that is selected for synchronization.
     *
     * @return {@code true} when the change does not affect DB structure (it is safe to update) and
     *         {@code false} when the DB structure will need to be changed.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isDbSchemaUpdatableChange(ReferenceFieldType previousReferenceType, ReferenceFieldType newReferenceType) {
        // switching from both can be done without DB structure update
        return previousReferenceType == BOTH || previousReferenceType == newReferenceType;
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * The display value lives on a shared enum constant, so setting it changes what every user of
     * that constant sees.
     */
    @Override
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public String getRbKey() {
        // The resource bundle key is the same labelKey that getLabelKey returns.
        return labelKey;
    }

    @Override
    public String getEnumName() {
        // Returns the constant name, e.g. BOTH, not the localized text.
        return name();
    }

    /**
     * Convert {@link ReferenceFieldType} to a {@link SncReferenceFieldType} that is required for all ServiceNow APIs.
     *
     * @param referenceFieldType sysIds, displayValues or both
     * @return {@link SncReferenceFieldType} that can be passed to the API.
     */
    public static SncReferenceFieldType toSncReferenceFieldType(ReferenceFieldType referenceFieldType) {
        // A null type gives null, not a default API type.
        if (referenceFieldType == null) {
            return null;
        }
        // DISPLAY_VALUES also maps to the API's BOTH, so ServiceNow returns both values whenever
        // display values are wanted. Only SYS_IDS narrows the request.
        return switch (referenceFieldType) {
            case SYS_IDS -> SncReferenceFieldType.SYS_IDS;
            case DISPLAY_VALUES, BOTH -> SncReferenceFieldType.BOTH;
        };
    }
}
