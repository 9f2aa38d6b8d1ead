/*
 * Reports the injected data source's database product name and version as one string, joined by a
 * comma and a space.
 */
package com.lordeTia.dao;

import com.lordeTia.mirrordb.dao.MirrorJdbcDaoException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.stereotype.Repository;

@Repository
public class ConfigDbJdbcDao implements ConfigDbDao {
    @Autowired
    private DataSource dataSource;

    @Override
    public String getMetadata() {
        StringBuilder sb = new StringBuilder();
        try {
            // The callback's return value is ignored: the result is collected in the
            // StringBuilder, and obtaining and releasing the connection stays inside JdbcUtils.
            JdbcUtils.extractDatabaseMetaData(dataSource, dbmd -> {
                sb.append(dbmd.getDatabaseProductName());
                sb.append(", ");
                sb.append(dbmd.getDatabaseProductVersion());
                return null;
            });
        } catch (MetaDataAccessException e) {
            throw new MirrorJdbcDaoException("Could not retrieve database info.", e);
        }
        return sb.toString();
    }

}
