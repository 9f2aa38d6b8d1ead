/*
 * Registers CONSISTENCY_CHECK_SM_CONTAINS_MORE_RECORDS_THAN_SN under the shared message key
 * warnings.consistencyCheck, which the other consistency-check errors also use. It supplies fixed
 * message arguments whatever the raw message or exception.
 */
package com.lordeTia.service.mirror.errors.consistencyCheck;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public class ConsistencyCheckLordeTiaContainsMoreRecordsThanServiceNowError extends AbstractError {

    public ConsistencyCheckLordeTiaContainsMoreRecordsThanServiceNowError(MessageSourceAccessor messageSourceAccessor) {
        super(ErrorCode.CONSISTENCY_CHECK_SM_CONTAINS_MORE_RECORDS_THAN_SN, "warnings.consistencyCheck", messageSourceAccessor);
    }

    @Override
    public Object[] getMessageArgs(String rawMessage, Exception e) {
        // Neither parameter is read; the three zeros come first, followed by the edit-settings and
        // general-settings URLs.
        return new Object[] {0, 0, 0, DynamicValue.urlOfEditSettings(), DynamicValue.urlOfGeneralSettings()};
    }

}
