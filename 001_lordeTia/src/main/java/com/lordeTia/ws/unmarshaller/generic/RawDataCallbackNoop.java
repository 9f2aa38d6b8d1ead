/*
 * Callback that ignores the table name and the raw rows, leaving the list unchanged.
 */
package com.lordeTia.ws.unmarshaller.generic;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Raw data callback noop
 */
public class RawDataCallbackNoop implements RawDataCallback {

    @Override
    public void afterDataReceived(String tableName, List<LinkedHashMap<String, Object>> rawRows) {

    }

}
