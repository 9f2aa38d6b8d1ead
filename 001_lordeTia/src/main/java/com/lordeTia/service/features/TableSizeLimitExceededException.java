/*
 * Signals that a table's record count passed the license limit. It carries a formatted English
 * message and also a message key with the same two values for translation.
 */
package com.lordeTia.service.features;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;

public class TableSizeLimitExceededException extends LordeTiaException {

    private static final String MESSAGE_KEY = "translation.activity.generic.tableSizeCheck.failure.limitExceeded";
    private static final String MESSAGE_TEMPLATE = "The number of records in your table (%s) exceeds the limit of your license (%s).";

    public TableSizeLimitExceededException(int licenseLimit, long countInDb) {
        // The count fills the first placeholder and the limit the second, in both the text and the
        // resolvable context.
        super(String.format(MESSAGE_TEMPLATE, countInDb, licenseLimit), ResolvableMessageContext.of(MESSAGE_KEY, countInDb, licenseLimit));
    }
}
