/*
 * A c3p0 connection customizer that sets the MySQL session time zone on each newly acquired
 * physical connection. It uses the numeric offset of the server time zone. Check-out, check-in and
 * destroy do nothing, so the setting is applied once per physical connection rather than per
 * borrow.
 */
package com.lordeTia.mirrordb.connection;

import com.mchange.v2.c3p0.ConnectionCustomizer;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.TimezoneUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.support.JdbcUtils;

public class MySqlMirrorConnectionCustomizer implements ConnectionCustomizer {

    @Override
    public void onAcquire(Connection c, String parentDataSourceIdentityToken) throws Exception {
        Statement statement = null;

        try {
            statement = c.createStatement();

            // The offset returned by getOffset is placed verbatim between single quotes as the
            // literal value of time_zone.
            String sql = "SET SESSION time_zone = '" + TimezoneUtils.getOffset(TimezoneUtils.getServerTimezone()) + "'";
            statement.execute(sql);

        } catch (SQLException e) {
            // SQL failures leave onAcquire wrapped in LordeTiaException; other exceptions
            // propagate unchanged.
            throw new LordeTiaException("Failed to set time zone.", e);
        } finally {
            // Runs on both paths; statement is still null if createStatement threw, which
            // JdbcUtils.closeStatement accepts.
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
