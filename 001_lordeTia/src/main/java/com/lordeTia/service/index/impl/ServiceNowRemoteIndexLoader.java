/*
 * Gathers the indexes of a table and each table in the given list from the ServiceNow web service
 * into one Indexes, in list order. It can then prefix every column name.
 */
package com.lordeTia.service.index.impl;

import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.service.index.RemoteIndexLoader;
import com.lordeTia.ws.SncService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowRemoteIndexLoader implements RemoteIndexLoader {
    @Autowired
    private SncService sncService;

    @Override
    public Indexes getIndexes(List<String> tableAndParents, String prefix) {
        Indexes indexes = new Indexes();

        for (String tableName : tableAndParents) {
            indexes.addAll(sncService.getIndexes(tableName));
        }

        // A null prefix leaves the column names unchanged.
        if(prefix != null) {
            indexes = indexes.prefixColumns(prefix);
        }

        return indexes;
    }
}
