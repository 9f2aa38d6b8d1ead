/*
 * Exception carrying a fixed message saying the database does not support indexes.
 */
package com.lordeTia.mirrordb.dialect;

import com.lordeTia.service.LordeTiaException;

public class DatabaseDoesNotSupportIndexes extends LordeTiaException {
    public DatabaseDoesNotSupportIndexes() {
        super("Database does not support indexes.");
    }
}
