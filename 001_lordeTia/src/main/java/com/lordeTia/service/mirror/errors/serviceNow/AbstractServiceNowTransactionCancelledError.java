/*
 * Serves as the shared base for ServiceNow transaction-cancelled errors: subclasses supply the
 * error code and may override matching, while all of them reuse one argument layout. The arguments
 * are the requested table name, or "unknown" when ExceptionUtils finds none, then the root cause
 * message, the edit-settings URL and the ServiceNow settings URL.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public abstract class AbstractServiceNowTransactionCancelledError extends AbstractError {

    public AbstractServiceNowTransactionCancelledError(final ErrorCode errorCode, final MessageSourceAccessor messageSourceAccessor) {
        super(errorCode, messageSourceAccessor);
    }

    @Override
    public Object[] getMessageArgs(final String rawMessage, final Exception e) {
        final String requestedTableName = ExceptionUtils.getRequestedTableName(e);
        final String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
        // This order sets placeholder indices 0 to 3.
        return new Object[]{
            requestedTableName == null ? "unknown" : requestedTableName,
            rootCauseMessage,
            DynamicValue.urlOfEditSettings(),
            DynamicValue.urlOfServiceNowSettings()
        };
    }
}
