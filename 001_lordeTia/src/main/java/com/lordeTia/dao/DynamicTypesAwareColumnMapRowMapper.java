/*
 * Maps a JDBC row to a column-name map. The mapper is chosen from the configured mirror database
 * type: SQL Server and Oracle get their own type-aware mappers, and any other type gets Spring's
 * plain ColumnMapRowMapper.
 */
package com.lordeTia.dao;

import com.lordeTia.mirrordb.MirrorDbConfiguration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

public class DynamicTypesAwareColumnMapRowMapper implements RowMapper<Map<String, Object>> {
    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;


    @Override
    public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
        return chooseRowMapper().mapRow(rs, rowNum);
    }

    /**
     * Reads the configuration and builds a new mapper on each call, which means once per row. A
     * change to the mirror database type therefore affects the very next row mapped.
     */
    private RowMapper<Map<String, Object>> chooseRowMapper() {
        RowMapper<Map<String, Object>> mapper;
        switch (mirrorDbConfiguration.getMirrorDbType()) {
            case MSSQL -> mapper = new SqlServerTypesAwareColumnMapRowMapper();
            case ORACLE -> mapper = new OracleTypesAwareColumnMapRowMapper();
            default -> mapper = new ColumnMapRowMapper();
        }
        return mapper;
    }
}
