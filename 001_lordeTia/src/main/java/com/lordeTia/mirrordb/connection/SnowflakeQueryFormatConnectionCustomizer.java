/*
 * A c3p0 connection customizer that switches each newly acquired Snowflake connection's session to
 * JSON query results. The other lifecycle hooks are empty, so this runs once per physical
 * connection.
 */
package com.lordeTia.mirrordb.connection;

import com.mchange.v2.c3p0.ConnectionCustomizer;
import com.lordeTia.service.LordeTiaException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.support.JdbcUtils;

public class SnowflakeQueryFormatConnectionCustomizer implements ConnectionCustomizer {

    @Override
    public void onAcquire(Connection c, String parentDataSourceIdentityToken) throws Exception {
        Statement statement = null;

        try {
            statement = c.createStatement();
            // A session-level setting, so it covers every later query on this physical connection
            // unless the session changes it again.
            statement.execute("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT='JSON'");

        }  catch (SQLException e) {
            // Only SQLException is wrapped in LordeTiaException; anything else propagates as
            // thrown.
            throw new LordeTiaException("Failed to set query result format.", e);
        } finally {
            // statement may be null here if createStatement failed; closeStatement accepts that.
            JdbcUtils.closeStatement(statement);
        }
    }

    @Override
    public void onDestroy(Connection c, String parentDataSourceIdentityToken) throws Exception {

    }

    @Override
    public void onCheckOut(Connection c, String parentDataSourceIdentityToken) throws Exception {

    }

    @Override
    public void onCheckIn(Connection c, String parentDataSourceIdentityToken) throws Exception {

    }
}
