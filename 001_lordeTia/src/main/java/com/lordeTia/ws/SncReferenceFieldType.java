/*
 * Ways reference fields can be requested: SYS_IDS, DISPLAY_VALUES or BOTH; GetRecords' shorter
 * constructors default to SYS_IDS.
 */
package com.lordeTia.ws;

public enum SncReferenceFieldType {
    SYS_IDS, DISPLAY_VALUES, BOTH
}
