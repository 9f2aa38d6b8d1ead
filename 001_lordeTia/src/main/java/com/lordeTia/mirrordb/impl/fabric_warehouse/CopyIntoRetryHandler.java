/*
 * Refreshes the Fabric token after a failed copy-into, and only for that one error.
 */
package com.lordeTia.mirrordb.impl.fabric_warehouse;

import com.lordeTia.mirrordb.retry.CallerContext;
import com.lordeTia.mirrordb.retry.CopyIntoContext;
import com.lordeTia.mirrordb.retry.RetryHandler;
import com.lordeTia.util.lang.ExceptionUtils;

import java.sql.SQLException;

import org.springframework.stereotype.Component;

/**
 * Handles an exception which happens at copy into.
 * If an exception condition is matched → a prehook (e.g. fetching an Azure Fabric token) is called.
 */
@Component
public class CopyIntoRetryHandler implements RetryHandler {

    private final FabricTokenInitializer fabricTokenInitializer;

    public CopyIntoRetryHandler(FabricTokenInitializer fabricTokenInitializer) {
        this.fabricTokenInitializer = fabricTokenInitializer;
    }

    @Override
    public void handle(Exception e, CallerContext callerContext) {
        // Other callers share this handler interface, so anything that is not a copy-into context
        // is ignored.
        if ( !(callerContext instanceof CopyIntoContext) ) {
            return;
        }

        // A null result means no SQLException was found, and the handler then does nothing; only
        // SQL state S0001 qualifies.
        SQLException se = (SQLException) ExceptionUtils.findExceptionByType(e, SQLException.class);
        if (se == null || !"S0001".equals(se.getSQLState())) {
            return;
        }

        // Both message fragments must be present, and any other S0001 message is ignored; the
        // handler never rethrows.
        if (se.getMessage().contains("Access token couldn't be fetched for storage path")
            && se.getMessage().contains("as it's an unsupported URL or cause of a transient error")) {

            fabricTokenInitializer.initialize();
        }

    }

}
