/*
 * Registers CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM under the message key
 * warnings.consistencyCheck, shared with the other consistency-check errors. It returns constant
 * message arguments.
 */
package com.lordeTia.service.mirror.errors.consistencyCheck;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public class ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaError extends AbstractError {

    public ConsistencyCheckServiceNowContainsMoreRecordsThanLordeTiaError(MessageSourceAccessor messageSourceAccessor) {
        super(ErrorCode.CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM, "warnings.consistencyCheck", messageSourceAccessor);
    }

    @Override
    public Object[] getMessageArgs(String rawMessage, Exception e) {
        // Argument order must stay in step with the shared key's placeholders: three zeros first,
        // then the edit-settings and general-settings URLs.
        return new Object[] {0, 0, 0, DynamicValue.urlOfEditSettings(), DynamicValue.urlOfGeneralSettings()};
    }

}
