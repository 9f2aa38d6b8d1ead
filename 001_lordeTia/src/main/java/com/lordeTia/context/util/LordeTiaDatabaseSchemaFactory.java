/*
 * Produces the database schema name as a string bean, chosen by config.db.type regardless of case.
 * For postgres, mssql or h2, it uses config.jdbc.schema if that has text, and otherwise public,
 * dbo or PUBLIC respectively. Any other type yields an empty string. Two optional flags wrap the
 * name in double quotes and append a dot for prefixing table names.
 */
package com.lordeTia.context.util;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class LordeTiaDatabaseSchemaFactory implements FactoryBean<String> {

    @Value("${config.jdbc.schema:}")
    private String schema;

    @Value("${wizard.defaults.db.postgres.schema:public}")
    private String postgresDefaultSchema;

    @Value("${wizard.defaults.db.mssql.schema:dbo}")
    private String sqlServerDefaultSchema;

    @Value("${config.db.type:}")
    private String configDbType;

    /**
     * Both flags start false and must be set before Spring calls getObject; because isSingleton is
     * true, the value is computed once.
     */
    private boolean quoteSchemaName = false;

    private boolean appendDelimiter = false;

    @Override
    public String getObject() throws Exception {
        String result = "";
        if ("postgres".equalsIgnoreCase(configDbType)) {
            String schemaName = schema;
            if (!StringUtils.hasText(schemaName)) {
                schemaName = postgresDefaultSchema;
            }
            result = quoteSchema(schemaName);
        }
        if ("mssql".equalsIgnoreCase(configDbType)) {
            String schemaName = schema;
            if (!StringUtils.hasText(schemaName)) {
                schemaName = sqlServerDefaultSchema;
            }
            result = quoteSchema(schemaName);
        }
        if ("h2".equalsIgnoreCase(configDbType)) {
            String schemaName = schema;
            if (!StringUtils.hasText(schemaName)) {
                schemaName = "PUBLIC";
            }
            result = quoteSchema(schemaName);
        }
        // Worked example: with postgres, a blank schema and both flags set, the result is public,
        // wrapped in double quotes, followed by a dot. An empty result never gets the dot.
        if (appendDelimiter && StringUtils.hasText(result)) {
            result += ".";
        }
        return result;
    }

    private String quoteSchema(String schemaName) {
        if (quoteSchemaName) {
            return "\"" + schemaName + "\"";
        }
        return schemaName;
    }

    @Override
    public Class<?> getObjectType() {
        return String.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public boolean isQuoteSchemaName() {
        return quoteSchemaName;
    }

    public void setQuoteSchemaName(boolean quoteSchemaName) {
        this.quoteSchemaName = quoteSchemaName;
    }

    public boolean isAppendDelimiter() {
        return appendDelimiter;
    }

    public void setAppendDelimiter(boolean appendDelimiter) {
        this.appendDelimiter = appendDelimiter;
    }
}
