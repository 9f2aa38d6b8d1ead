/*
 * Maps each result-set row to a list of its column values read as ints, in column order.
 */
package com.lordeTia.mirrordb.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class RowAsIntegerListRowMapper implements RowMapper<List<Integer>> {

    @Override
    public List<Integer> mapRow(ResultSet rs, int rowNum) throws SQLException {
        int columnCount = rs.getMetaData().getColumnCount();
        List<Integer> res = new ArrayList<>(columnCount);
        for (int i = 1; i <= columnCount; i++) {
            // JDBC columns are numbered from 1, and getInt returns 0 for SQL NULL, so a null
            // column shows up as 0.
            res.add(rs.getInt(i));
        }
        return res;
    }

}
