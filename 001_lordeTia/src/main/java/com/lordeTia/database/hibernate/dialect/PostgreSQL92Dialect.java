/*
 * PostgreSQL legacy dialect that turns off standard array support and chooses a pagination handler
 * from the server version.
 */
package com.lordeTia.database.hibernate.dialect;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.community.dialect.PostgreSQLLegacyDialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitOffsetLimitHandler;
import org.hibernate.dialect.pagination.OffsetFetchLimitHandler;

public class PostgreSQL92Dialect extends PostgreSQLLegacyDialect {

    @Override
    public void initializeFunctionRegistry(FunctionContributions functionContributions) {
        // Adds nothing beyond the parent's registrations.
        super.initializeFunctionRegistry(functionContributions);
    }

    @Override
    public boolean supportsStandardArrays() {
        // Returning false tells Hibernate not to use standard SQL array types with this dialect.
        return false;
    }

    @Override
    public LimitHandler getLimitHandler() {
        // Servers before 10.0 get the offset-only LIMIT/OFFSET handler, while 10.0 and later use
        // OFFSET ... FETCH; for example, 9.6 takes the first branch.
        return getVersion().isBefore( 10, 0 )
                ? LimitOffsetLimitHandler.OFFSET_ONLY_INSTANCE
                : OffsetFetchLimitHandler.INSTANCE;
    }
}
