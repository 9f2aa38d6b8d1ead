/*
 * Contract for JDBC URL parameter strings that can apply SSL settings fluently.
 */
package com.lordeTia.database.jdbc;

import com.lordeTia.database.Encryption;

public interface JdbcUrlParams {

    JdbcUrlParams useSSL(Encryption encryption);

}
