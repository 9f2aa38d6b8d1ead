/*
 * Registers CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM_AFTER_CLEAN_SYNC under the message
 * key warnings.consistencyCheck. The key and arguments match the other consistency-check errors,
 * so only the code distinguishes them.
 */
package com.lordeTia.service.mirror.errors.consistencyCheck;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public class ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaAfterCleanError extends AbstractError {

    public ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaAfterCleanError(MessageSourceAccessor messageSourceAccessor) {
        super(ErrorCode.CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM_AFTER_CLEAN_SYNC, "warnings.consistencyCheck", messageSourceAccessor);
    }

    @Override
    public Object[] getMessageArgs(String rawMessage, Exception e) {
        // Ignores rawMessage and e and builds the same five arguments each call: three zeros, then
        // the two settings URLs.
        return new Object[] {0, 0, 0, DynamicValue.urlOfEditSettings(), DynamicValue.urlOfGeneralSettings()};
    }

}
