/*
 * Makes Spring Security's remember-me token store address the persistent_logins table through a
 * schema prefix. If the schema name has text, the constructor uses reflection to rewrite four of
 * the parent's SQL string fields so each names schema.persistent_logins. With a blank name, the
 * parent's statements stay unchanged.
 */
package com.lordeTia.context.util;

import com.lordeTia.service.LordeTiaException;

import java.lang.reflect.Field;

import org.springframework.security.web.authentication.rememberme.JdbcTokenRepositoryImpl;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class SchemaAwareJdbcTokenRepository extends JdbcTokenRepositoryImpl {

    private String quotedSchemaName;

    public SchemaAwareJdbcTokenRepository(String quotedSchemaName) {
        this.quotedSchemaName = quotedSchemaName;
        // Keeps the parent's unqualified SQL when the schema name is null or blank.
        if (!StringUtils.hasText(quotedSchemaName)) {
            return;
        }
        try {
            setSchemaToSql("tokensBySeriesSql",
                    "select username,series,token,last_used from persistent_logins where series = ?");
            setSchemaToSql("insertTokenSql",
                    "insert into persistent_logins (username, series, token, last_used) values(?,?,?,?)");
            setSchemaToSql("updateTokenSql",
                    "update persistent_logins set token = ?, last_used = ? where series = ?");
            setSchemaToSql("removeUserTokensSql", "delete from persistent_logins where username = ?");
        } catch (NoSuchFieldException e) {
            throw new LordeTiaException("Failed to initialize Remember-me.", e);
        }
    }

    private void setSchemaToSql(String fieldName, String sql) throws NoSuchFieldException {
        // Looks the field up on the runtime class's direct superclass, so this works only while
        // the instance is exactly this class. Under a further subclass, the lookup throws
        // NoSuchFieldException, which the constructor wraps.
        Field field = getClass().getSuperclass().getDeclaredField(fieldName);
        field.setAccessible(true);
        // Qualifies the table name; for example, with schema app, the delete becomes "delete from
        // app.persistent_logins where username = ?".
        ReflectionUtils.setField(field, this,
                sql.replace("persistent_logins", quotedSchemaName + ".persistent_logins"));
    }

    /**
     * Only updates the field; the SQL already rewritten in the constructor stays unchanged.
     */
    public void setQuotedSchemaName(String quotedSchemaName) {
        this.quotedSchemaName = quotedSchemaName;
    }
}
