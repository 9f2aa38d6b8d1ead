/*
 * Rewrites a MySQL-style JDBC parameter string for the MariaDB driver. It drops useUnicode,
 * characterEncoding and useLegacyDatetimeCode, then adds permitMysqlScheme and a restrictedAuth
 * plugin list, but only for keys the caller has not already supplied.
 */
package com.lordeTia.database.jdbc.driver.mariadb;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class MariaDbDriverMigration {

    private static final ImmutableList<String> PARAMS_TO_REMOVE = ImmutableList.of("useUnicode", "characterEncoding", "useLegacyDatetimeCode");
    private static final ImmutableMap<String, String> PARAMS_TO_ADD = ImmutableMap.of(
            "permitMysqlScheme", "",
            "restrictedAuth", "mysql_native_password,client_ed25519,auth_gssapi_client,caching_sha2_password"
    );

    public String tweakParams(String params) {
        final MySqlJdbcParams tweakedParams = new MySqlJdbcParams(params);

        tweakedParams.removeAll(PARAMS_TO_REMOVE);
        // Existing values win, so a restrictedAuth already present in the string is kept rather
        // than overwritten.
        PARAMS_TO_ADD.entrySet().stream()
                .filter(e -> !tweakedParams.contains(e.getKey()))
                .forEach(e -> tweakedParams.put(e.getKey(), e.getValue()));

        return tweakedParams.toString();
    }
}
