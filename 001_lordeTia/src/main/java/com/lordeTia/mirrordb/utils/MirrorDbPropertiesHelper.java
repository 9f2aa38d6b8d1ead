/*
 * Builds the list of encoded property keys for every mirror database the DAO loads. Each
 * database's id and default flag compose the ENCODED_FIELDS names into per-database keys, and
 * these are flattened into one unmodifiable list.
 */
package com.lordeTia.mirrordb.utils;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.properties.DefaultPropertiesLoader;

import java.util.Collection;
import java.util.List;

public class MirrorDbPropertiesHelper {

    private MirrorDbPropertiesHelper() {
        // nothing to do here
    }

    public static List<String> getEncodedFieldsForAllMirrorDb(MirrorDbDao mirrorDbDao) {
        return mirrorDbDao.loadAll().stream()
                .map(mirrorDb -> new DynamicDatabaseProperties(mirrorDb.getId(), mirrorDb.getIsDefaultDatabase())
                        .composePropertyKeys(DefaultPropertiesLoader.ENCODED_FIELDS.asList()))
                .flatMap(Collection::stream)
                .toList();
    }
}
