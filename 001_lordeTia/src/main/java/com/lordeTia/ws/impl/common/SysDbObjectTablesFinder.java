package com.lordeTia.ws.impl.common;

import com.lordeTia.dto.snc.TableList;
import com.lordeTia.ws.FindSncObjectCallback;

import java.util.List;

/**
 * Loads tables from sys_db_object, either the whole list or only named tables.
 */
public interface SysDbObjectTablesFinder {

    TableList findAll(TableAccess access);

    TableList findAll(TableAccess tableAccess, FindSncObjectCallback callback);

    /**
     * Finds tables provided with the 'names' parameter and also
     * adds them to the cache.
     */
    TableList findMissing(List<String> names, TableAccess tableAccess, FindSncObjectCallback callback);
}
