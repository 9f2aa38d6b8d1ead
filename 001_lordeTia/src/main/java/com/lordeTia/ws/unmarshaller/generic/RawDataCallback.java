/*
 * Hook that receives a table name together with its raw rows, each row a map keyed by column name.
 */
package com.lordeTia.ws.unmarshaller.generic;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Callback for processing raw data
 */
public interface RawDataCallback {

    public void afterDataReceived(String tableName, List<LinkedHashMap<String, Object>> rawRows);

}
