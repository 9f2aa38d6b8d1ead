/*
 * Signals a failed read from a table, naming the table and keeping the cause.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.service.LordeTiaException;

public class SysChoiceUnavailableException extends LordeTiaException {

    public SysChoiceUnavailableException(String tableName, Exception e) {
        super("Retrieving data from table '" + tableName + "' failed." , e);
    }
}
