/*
 * Holds the fixed limits AclRequest reads when fetching keys and records; each getter returns a
 * constant, so instances carry no state.
 */
package com.lordeTia.web.wizard.datatest.servicenow;

public class AclRequestConfig {
    private static final int NUMBER_OF_RECORDS_PER_REQUEST = 5;
    private static final int NUMBER_OF_RECORDS_PER_REPEATED_REQUEST = 250;
    private static final int REPEAT_COUNT = 1;
    private static final int REPEAT_COUNT_FOR_SYS_ATTACHMENTS_DOC = 5;

    public int getNumberOfRecordsPerRequest() {
        return NUMBER_OF_RECORDS_PER_REQUEST;
    }

    public int getNumberOfRecordsPerRepeatedRequest() {
        return NUMBER_OF_RECORDS_PER_REPEATED_REQUEST;
    }

    /**
     * AclRequest keeps requesting while its request count is at most this value, so 1 allows two
     * record requests (limits 5, then 255) and sys_attachment_doc allows six.
     */
    public int getRepeatCount(String tableName) {
        // sys_attachment_doc gets more repeated requests than other tables
        int repeatCount = REPEAT_COUNT;
        
        if(Tables.SYS_ATTACHMENT_DOC_TABLE.equals(tableName)) {
            repeatCount = REPEAT_COUNT_FOR_SYS_ATTACHMENTS_DOC;
        }
        
        return repeatCount;
    }
}
