/*
 * Builds an array of SqlParameterSource, one per RecordRow and in the same order, each from a new
 * RecordSqlParameterSource that shares the LOB flag and the extra params collection. An empty
 * record list gives an empty array.
 */
package com.lordeTia.mirrordb.dao.impl;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordRow;

import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class RecordListSqlParameterSources {

    private final Boolean useSqlLobValueObject;

    public RecordListSqlParameterSources(Boolean useSqlLobValueObject) {
        this.useSqlLobValueObject = useSqlLobValueObject;
    }

    public SqlParameterSource[] build(MirrorColumns columns, List<RecordRow> records, Collection<SqlParameterValue> params) {
        SqlParameterSource[] sources = new SqlParameterSource[records.size()];

        for (int i = 0; i < records.size(); i++) {
            // A new source per row matters because each one is a map that init fills; reusing one
            // would carry values from one record into the next.
            sources[i] = new RecordSqlParameterSource(useSqlLobValueObject, params).init(columns, records.get(i));
        }

        return sources;
    }
}
