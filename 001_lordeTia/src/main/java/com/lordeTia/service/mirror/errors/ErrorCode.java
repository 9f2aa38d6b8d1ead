/*
 * Defines the fixed catalog of error codes. Each code carries a number, a display code built as
 * "SM-" plus that number, a short description, and flags marking it as a warning or a generic
 * catch-all. Numbers fall in ranges by area: 5000s for the mirror database, 6000s for ServiceNow,
 * 7000s for licensing, 8000s for consistency checks, and 9000s for synchronization and
 * authentication. Every number in the list is distinct, but nothing in the enum checks this, so a
 * new constant must pick an unused number by hand.
 */
package com.lordeTia.service.mirror.errors;

public enum ErrorCode {

    /**
     * This is the generic mirror-database code: the four-argument form sets isGeneric true and
     * isWarning false. The two-argument constants get false for both.
     */
    MIRROR_DB_ERROR              (5000, "mirror database related error", false, true                                                                        ),
    DATA_TRUNCATION              (5001, "data truncation"                                                                                                   ),
    MIRROR_DB_RECORDS_SKIPPED    (5002, "records skipped - failed to insert/update records"                                                                 ),
    MIRROR_DB_AZURE_HIERARCHICAL_NAMESPACE(5003, "Hierarchical Namespace is probably not enabled in Azure Portal"                                          ),
    /**
     * Passes false, false explicitly, which gives the same flags as the two-argument constructor.
     */
    MIRROR_DB_POSTGRES_NULL_CHARACTER(5004, "PostgreSQL does not support NULL characters.", false, false                                                            ),

    /**
     * This is the second generic code, the ServiceNow counterpart of 5000; only 5000 and 6000 set
     * isGeneric.
     */
    SERVICE_NOW_GENERIC_CONNECTION_ISSUE(6000, "ServiceNow: generic ServiceNow-related error", false, true                                                                    ),
    SERVICE_NOW_CONNECTION_TIMEOUT(6001, "ServiceNow: connection timeout"                                                                                     ),
    SERVICE_NOW_TRANSACTION_CANCELLED(6002, "ServiceNow: transaction cancelled"                                                                                  ),
    SERVICE_NOW_TRANSACTION_CANCELLED_AUDIT(6003, "ServiceNow: transaction cancelled during Audit delete strategy - sys_audit_delete"                           ),
    SERVICE_NOW_TRANSACTION_CANCELLED_AUDIT_ARCHIVE_LOG(6004, "ServiceNow: transaction cancelled during Audit delete strategy - sys_archive_log"                   ),
    SERVICE_NOW_REST_TRANSACTION_CANCELLED(6005, "ServiceNow: REST API transaction cancelled"                                                                ),
    SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT(6006, "ServiceNow: REST API transaction cancelled during Audit delete strategy - sys_audit_delete"             ),
    SERVICE_NOW_REST_TRANSACTION_CANCELLED_AUDIT_ARCHIVE_LOG(6007, "ServiceNow: REST API transaction cancelled during Audit delete strategy - sys_archive_log"     ),
    SERVICE_NOW_UNAUTHORIZED(6008, "ServiceNow: unable to login"                                                                                              ),
    SERVICE_NOW_NOT_FOUND(6009, "ServiceNow: server not found"                                                                                                ),
    SERVICE_NOW_INSUFFICIENT_RIGHTS(6010, "ServiceNow: Insufficient rights to query records"                                                                 ),
    /**
     * Of the ServiceNow codes, only this one is a warning: isWarning true, isGeneric false.
     */
    SERVICE_NOW_MISSING_COLUMNS (6011, "ServiceNow: Missing columns in response", true, false),

    /**
     * Numbering jumps from 6011 to 6030; the numbers in between are unused.
     */
    SERVICE_NOW_OAUTH2_GET_TOKEN_ACCESS_DENIED(6030, "ServiceNow: Failed to retrieve access token - access denied"                                             ),

    /**
     * License codes all use the two-argument constructor, so none is a warning or generic.
     */
    LICENSE_NOT_FOUND(7000, "License: not found"                                                                                                               ),
    LICENSE_NOT_ACTIVE(7001, "License: not activated"                                                                                                           ),
    LICENSE_FORBIDDEN_TABLES(7002, "License: table synchronization forbidden"                                                                                     ),
    LICENSE_FORBIDDEN_VIEWS(7003, "License: view synchronization forbidden"                                                                                      ),
    LICENSE_FORBIDDEN_ATTACHMENTS(7004, "License: attachment synchronization forbidden"                                                                          ),
    /**
     * 7012 and 7013 are declared before 7005, so values(), ordinal() and any iteration over the
     * enum follow declaration order, not numeric order.
     */
    LICENSE_FORBIDDEN_ARCHIVE(7012, "License: archive workflow is forbidden"                                                                                     ),
    LICENSE_FORBIDDEN_ARCHIVE_ATTACHMENTS(7013, "License: archive workflow with attachments is forbidden"                                                        ),
    LICENSE_FORBIDDEN_BACKUPS(7005, "License: backup synchronization forbidden"                                                                                                              ),
    LICENSE_FORBIDDEN_HA_CLUSTER(7006, "LordeTia is running in a high availability cluster mode. Your license does not permit a high availability cluster."),
    LICENSE_FORBIDDEN_DATABASE(7007, "Unsupported database: your license only supports H2 and MySQL databases."                                                     ),
    LICENSE_FORBIDDEN_DIFF_SYNC(7008, "Differential synchronization is available only in Enterprise, Cluster and Trial license."                                   ),
    LICENSE_TOO_MANY_SERVICE_NOW_NODES(7009, "License: LordeTia is configured to use more ServiceNow nodes than permitted by your license."                     ),
    LICENSE_PERFORMANCE_API_NOT_SUPPORTED(7010, "Your license does not support Performance API."                                                                  ),
    LICENSE_TOO_MANY_MIRROR_DATABASES(7011, "License: LordeTia is configured to use more mirror database connections than permitted by your license."      ),

    /**
     * All three consistency-check codes are warnings (isWarning true) and none is generic.
     */
    CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM(8001, "Consistency check: ServiceNow contains more records than LordeTia.", true, false),
    CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM_AFTER_CLEAN_SYNC(8002, "Consistency check: ServiceNow contains more records than LordeTia after clean synchronization.", true, false),
    CONSISTENCY_CHECK_SM_CONTAINS_MORE_RECORDS_THAN_SN(8003, "Consistency check: LordeTia contains more records than ServiceNow.", true, false),

    /**
     * Synchronization-state codes use the two-argument constructor, so they are plain errors with
     * both flags false.
     */
    SYNC_INTERRUPTED_BY_USER(9001, "Synchronization: manually stopped by a user"                                                                                ),
    SYNC_LORDETIA_STOPPED(9002, "Synchronization: LordeTia was restarted during the synchronization or it stopped working"                                  ),
    SYNC_COMPONENT_RESTARTED(9003, "Synchronization: One of the LordeTia components was restarted."                                                            ),
    SYNC_OUT_OF_MEMORY(9004, "Out of memory: LordeTia run out of memory."                                                                                      ),
    SYNC_DISPLAY_VALUE_CANNOT_RUN(9005, "Synchronization: Display value synchronization cannot be executed. Display value synchronization can be executed only when the table is already in a synchronized state (for example, after a successful clean, incremental or differential synchronization."),
    /**
     * 9007 sits before 9006, another place where declaration order and numeric order differ.
     */
    SYNC_CONSISTENCY_CHECK_CANNOT_RUN(9007, "Synchronization: Consistency Check synchronization cannot be executed. Consistency Check synchronization can be executed only when the table is already in a synchronized state (for example, after a successful clean, incremental or differential synchronization."),
    SYNC_MISCONFIGURATION_FAST_DIFF_COUNT_RECORDS_DISABLED(9006, "Synchronization: \"Count Records\" option is disabled. That means, the synchronization is not allowed to count records in ServiceNow. However, you use Fast Difference Delete Strategy and it requires the \"Count Records\" option to be enabled."),

    /**
     * A standalone 9100 with both flags false; the semicolon on the next line ends the constant
     * list.
     */
    TOO_MANY_AUTH_REQUESTS(9100, "Too many authentication requests. Wait a minute before re-trying.")
    ;

    /**
     * Derived from codeNumber in the constructor and never set separately, so getCode and
     * getCodeNumber always agree.
     */
    private final String code;
    private final Integer codeNumber;
    private final String shortDescription;
    private final boolean isWarning;
    private final boolean isGeneric;

    /**
     * Shorthand for plain errors: both isWarning and isGeneric default to false.
     */
    ErrorCode(Integer codeNumber, String shortDescription) {
        this(codeNumber, shortDescription, false, false);
    }

    ErrorCode(Integer codeNumber, String shortDescription, boolean isWarning, boolean isGeneric) {
        this.codeNumber = codeNumber;
        // For example, 5001 gives "SM-5001"; the Integer is concatenated as is, with no padding.
        this.code = "SM-" + codeNumber;
        this.shortDescription = shortDescription;
        this.isWarning = isWarning;
        this.isGeneric = isGeneric;
    }

    public String getCode() {
        return code;
    }

    public Integer getCodeNumber() {
        return codeNumber;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * True only for 6011 and 8001 through 8003.
     */
    public boolean isWarning() {
        return isWarning;
    }

    /**
     * True only for 5000 and 6000.
     */
    public boolean isGeneric() { return isGeneric; };
}
