package com.lordeTia.mirrordb.dao.impl;

import com.lordeTia.mirrordb.dto.TableNameAndSize;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;
import org.springframework.util.unit.DataSize;

/**
 * Maps a row to a table name and its size.
 */
public class TableNameAndSizeRowMapper implements RowMapper<TableNameAndSize> {

    private static final Logger logger = LoggerFactory.getLogger(TableNameAndSizeRowMapper.class);

    private final String nameColumn;
    private final String sizeColumn;

    /**
     * Creates a new TableNameAndSizeRowMapper
     *
     * @param nameColumn - name of the column holding name of the object
     * @param sizeColumn - name of the column holding object size. Result set's value
     * can be a mixture of 'Number which is a size in bytes' and 'String we can parse via {@link DataSize#parse(CharSequence)}'
     */
    public TableNameAndSizeRowMapper(String nameColumn, String sizeColumn) {
        Assert.hasText(nameColumn, "nameColumn must not be empty");
        Assert.hasText(sizeColumn, "sizeColumn must not be empty");

        this.nameColumn = nameColumn;
        this.sizeColumn = sizeColumn;
    }

    /*
         If size is NULL, size on resulting TableNameAndSize object will be NULL.
     */
    @Override
    public TableNameAndSize mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new TableNameAndSize(rs.getString(nameColumn), toDataSize(rs.getObject(sizeColumn)));
    }

    static DataSize toDataSize(Object value) {
        if(value == null) {
            return null;
        }

        if (value instanceof Number) {
            // longValue drops any fraction, so a size of 1.9 becomes 1 byte.
            return DataSize.ofBytes(((Number)value).longValue());
        }

        try {
            // Spaces are removed and text upper-cased, so "10 mb" becomes "10MB". A bare number
            // such as "2048" is read as bytes.
            return DataSize.parse(value.toString().replace(" ", "").toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unparsable size gives null, the same as SQL NULL. It is logged only at debug
            // level.
            logger.debug("Cannot parse table size: '{}'.", value, e);
            return null;
        }
    }

}
