/*
 * Fetches full-view records by keys exactly as the views provider does, then checks the returned
 * list for repeated sys ids.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.RecordListColumnProvider;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit name, which lets it be injected by qualifier, since supports never
 * matches.
 */
@Component("keyBasedDataProviderServiceForViewsEnforcingUniqueSysId")
public class KeyBasedDataProviderServiceForViewsEnforcingUniqueSysId extends KeyBasedDataProviderServiceForViews {

    @Autowired
    private RecordListColumnProvider recordListColumnProvider;

    @Override
    public RecordList getDataByKeys(Long mirrorDbId, MirrorColumns columns, String tableName, List<String> tablePrefixes, String commaSeparatedKeys, int pageSize, SncEncodedQuery encodedQuery, Collection<String> excludeColumns, SysColumns sysColumns, ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType, ImmutableList<String> specialExcludedColumns, DataFormat dataFormat) {
        RecordList data = super.getDataByKeys(mirrorDbId, columns, tableName, tablePrefixes, commaSeparatedKeys, pageSize, encodedQuery, excludeColumns, sysColumns, referenceFieldType, sncReferenceFieldType, specialExcludedColumns, dataFormat);
        // The check runs after the parent has fetched the page, against the sys columns the caller
        // passed.
        recordListColumnProvider.checkForDuplicateSysId(data, sysColumns);
        return data;
    }

    @Override
    public boolean supports(Object type) {
        // Returns false for every type, so selection through supports never picks this provider
        // over the views provider.
        return false;
    }

}
