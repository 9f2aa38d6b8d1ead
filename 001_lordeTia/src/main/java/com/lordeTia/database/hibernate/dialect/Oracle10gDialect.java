/*
 * Oracle legacy dialect fixed at database version 10 that rewrites JDBC type code -1 to the CLOB
 * type code before normal resolution, so such columns resolve as CLOBs.
 */
package com.lordeTia.database.hibernate.dialect;

import org.hibernate.community.dialect.OracleLegacyDialect;
import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;

public class Oracle10gDialect extends OracleLegacyDialect {

    public Oracle10gDialect() {
        super(DatabaseVersion.make(10));
    }

    @Override
    public JdbcType resolveSqlTypeDescriptor(String columnTypeName, int jdbcTypeCode, int precision, int scale, JdbcTypeRegistry jdbcTypeRegistry) {
        // Only the type code changes; the column type name, precision and scale reach the parent
        // unchanged.
        if (jdbcTypeCode == -1) {
            jdbcTypeCode = StandardBasicTypes.CLOB.getSqlTypeCode();
        }

        return super.resolveSqlTypeDescriptor(columnTypeName, jdbcTypeCode, precision, scale, jdbcTypeRegistry);
    }

}
